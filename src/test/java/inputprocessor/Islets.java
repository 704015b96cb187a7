/*
 * Builds synthetic test images. setUp fills the shared static Parameters, draw paints round islets
 * of given micron diameters in a row, stack labels slices a.png, b.png and so on into an
 * IsletPlus, and save writes each slice as a PNG named by its label.
 */
package inputprocessor;

import IsletJ.IsletPlus;
import IsletJ.Key;
import IsletJ.Parameters;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.OvalRoi;
import ij.process.ImageProcessor;

import java.nio.file.Path;
import java.util.Arrays;

/*
 * immagini di prova: isole rotonde di diametro noto (µm) in fila, 6.5 µm per pixel
 */
class Islets {
    static void setUp(Path dir) {
        Parameters.test = true;
        Parameters.useClassifier = false;
        Parameters.showNormalized = false;
        Parameters.dXpixNorm = 6.5;
        Parameters.optMagnif = 1;
        Parameters.thrDiam = 50;
        Parameters.setPath(Key.OUTPUT_A, dir.toString());
        Parameters.setPath(Key.IN_ANALYSIS, dir.resolve("in").toString());
    }

    static ImageProcessor draw(ImageProcessor ip, int color, double... diameters) {
        ip.setColor(color);
        double x = 3;
        for (double d : diameters) {
            // Converts microns to pixels: 125 µm gives about 19.2 px, so the disc spans x 3 to
            // 22.2 and y 40.4 to 59.6, and the next disc starts at 28.2.
            double px = d / 6.5;
            ip.fill(new OvalRoi(x, 50 - px / 2, px, px));
            x += px + 6;
        }
        return ip;
    }

    static IsletPlus stack(ImageProcessor... slices) {
        // All slices must share the first slice's size, and an empty argument list throws.
        ImageStack stack = new ImageStack(slices[0].getWidth(), slices[0].getHeight());
        for (ImageProcessor ip : slices)
            stack.addSlice((char) ('a' + stack.getSize()) + ".png", ip);
        return new IsletPlus("in", stack);
    }

    // salva le slice come png, ciascuna sotto la sua label
    static void save(ImagePlus img, Path dir) {
        dir.toFile().mkdirs();
        for (int s = 1; s <= img.getStackSize(); s++)
            IJ.saveAs(new ImagePlus("", img.getStack().getProcessor(s)), "png", dir.resolve(img.getStack().getSliceLabel(s)).toString());
    }

    // classi di Ricordi di una riga del .csv
    static int[] bins(String row) {
        // Takes fields 5 to 11. A non-integer field throws NumberFormatException, and a shorter
        // row yields fewer than seven values.
        return Arrays.stream(row.split(",")).skip(4).limit(7).mapToInt(Integer::parseInt).toArray();
    }
}
