package inputprocessor;

import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;

import ij.ImagePlus;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import weka.classifiers.AbstractClassifier;

/*
 * classe che analizza le immagini
 */
public class Analyzer {
    RunningMode mode;
    ImagePlus img;
    int cnt;

    public Analyzer(ImagePlus img, RunningMode mode) {
        this.img = img;
        this.mode = mode;
    }

    /*
     * analizza l'immagine
     */
    public ImagePlus analyzer() throws IOException, InterruptedException, ExecutionException {
        AbstractClassifier classifier;
        if (Parameters.useClassifier)
            classifier = new ClassifierLoader(Parameters.getPath(Key.CLASSIFIER_NAME)).getClassifier();
        else
            classifier = null;
        AnalyzerWorker worker = new AnalyzerWorker(img, classifier, mode);
        worker.execute();
        // non lascia scorrere il main, blocca tutto finché i thread non sono finiti; done() gira una volta sola, dopo
        return worker.get();
    }
}
