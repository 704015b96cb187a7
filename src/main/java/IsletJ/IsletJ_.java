/*
 * Opens one dialog seeded from the static Parameters, copies every answer back into them, then
 * starts the work chosen by the plug-in argument: "analysis" and "validation" each build and run
 * an AVProcessor, and any other argument analyzes the image currently open and shows the result.
 * The processors read their settings from Parameters, so the dialog must finish before any of them
 * is built. A classifier that cannot be read surfaces as IOException and a failed segmentation as
 * InterruptedException or ExecutionException; both end in an ImageJ error message instead of
 * leaving run.
 */
package IsletJ;

import ij.IJ;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

import inputprocessor.AVProcessor;
import inputprocessor.Analyzer;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

/*
 * avvio del plug-in: un dialogo per percorsi e parametri, poi analisi, validazione o segmentazione dell'immagine corrente
 */
public class IsletJ_ implements PlugIn {
    // un'etichetta per ogni Key, nello stesso ordine
    private static final String[] PATH_LABELS = {"Classifier_file", "Analysis_folder", "Output_folder", "Validation_folder", "Ground_truth_folder"};

    @Override
    public void run(String arg) {
        // A cancelled dialog stops here, before any processor runs.
        if (!showDialog())
            return;
        try {
            if (arg.equals("analysis"))
                new AVProcessor(RunningMode.ANALYSIS).run();
            else if (arg.equals("validation"))
                new AVProcessor().run();
            else
                new Analyzer(IJ.getImage(), RunningMode.ANALYSIS).analyzer().show();
        }
        catch (IOException e) {
            IJ.error("Classifier not found");
        }
        catch (InterruptedException | ExecutionException e) {
            IJ.error("Segmentation failed: " + e.getMessage());
        }
    }

    /**
     * getNextString, getNextBoolean and getNextNumber each return fields of their own kind in the
     * order they were added, so adding and reading must keep the same order within each kind.
     */
    private boolean showDialog() {
        GenericDialog gd = new GenericDialog("IsletJ");
        Key[] keys = Key.values();
        // Labels match keys by index; only the first key, the classifier, is a file and the others
        // are folders, and a path never set is null and shows as an empty field.
        gd.addFileField(PATH_LABELS[0], Objects.toString(Parameters.getPath(keys[0]), ""));
        for (int i = 1; i < keys.length; i++)
            gd.addDirectoryField(PATH_LABELS[i], Objects.toString(Parameters.getPath(keys[i]), ""));
        gd.addCheckbox("Use_classifier", Parameters.useClassifier);
        gd.addNumericField("Background_radius", Parameters.bgRadius, 1);
        gd.addCheckbox("Light_background", Parameters.lightBackground);
        gd.addCheckbox("Presmooth_background", Parameters.bgPresmoothing);
        gd.addCheckbox("Invert_blue", Parameters.invertBlue);
        gd.addCheckbox("Show_normalized", Parameters.showNormalized);
        gd.addNumericField("Pixel_size (\u00b5m)", Parameters.dXpixNorm, 2);
        gd.addNumericField("Magnification", Parameters.optMagnif, 1);
        gd.addNumericField("Min_diameter (\u00b5m)", Parameters.thrDiam, 1);
        gd.showDialog();
        if (gd.wasCanceled())
            return false;
        // The file field and the folder fields all come back through getNextString, in Key order.
        for (Key key : keys)
            Parameters.setPath(key, gd.getNextString());
        Parameters.useClassifier = gd.getNextBoolean();
        Parameters.bgRadius = gd.getNextNumber();
        Parameters.lightBackground = gd.getNextBoolean();
        Parameters.bgPresmoothing = gd.getNextBoolean();
        Parameters.invertBlue = gd.getNextBoolean();
        Parameters.showNormalized = gd.getNextBoolean();
        Parameters.dXpixNorm = gd.getNextNumber();
        Parameters.optMagnif = gd.getNextNumber();
        Parameters.thrDiam = gd.getNextNumber();
        return true;
    }
}
