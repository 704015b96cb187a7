package inputprocessor;

import IsletJ.GT;
import IsletJ.IsletPlus;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.io.File;
import java.util.Arrays;

/*
 * carica le cartelle di immagini come stack (label = nome del file)
 */
public class Processor {
    public Processor(RunningMode mode) {
    }

    /*
     * immagini da analizzare, mostrate
     */
    public ImagePlus getImg() {
        return show(open(Parameters.getPath(Key.IN_ANALYSIS), null));
    }

    /*
     * maschere del ground truth
     */
    public ImagePlus getGT() {
        return open(Parameters.getPath(Key.GT_VALIDATION), null);
    }

    /*
     * immagini di validazione con i nomi dati, in quell'ordine; riempie la mappa GT
     */
    public ImagePlus getImg(String[] labels) {
        return show(open(Parameters.getPath(Key.IN_VALIDATION), labels));
    }

    private ImagePlus show(ImagePlus img) {
        img.show();
        return img;
    }

    private ImagePlus open(String dir, String[] labels) {
        String[] names = labels;
        if (names == null) {
            names = new File(dir).list();
            if (names == null)
                throw new IllegalArgumentException("Folder not found: " + dir);
            Arrays.sort(names);
        }
        ImageStack stack = null;
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, String.valueOf(names[i]));  // l'array delle label può finire con dei null
            ImagePlus slice = file.isFile() ? IJ.openImage(file.getPath()) : null;
            if (slice == null)
                continue;
            if (stack == null)
                stack = new ImageStack(slice.getWidth(), slice.getHeight());
            stack.addSlice(names[i], slice.getProcessor());
            if (labels != null)
                GT.map.put(names[i], i + 1);
        }
        if (stack == null)
            throw new IllegalArgumentException("No images in " + dir);
        return new IsletPlus(new File(dir).getName(), stack);
    }
}
