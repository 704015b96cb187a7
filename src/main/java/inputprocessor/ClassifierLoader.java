/*
 * Reads a serialized Weka model from a path; any failure, including an object that is not an
 * AbstractClassifier, becomes an IOException carrying the path.
 */
package inputprocessor;

import java.io.IOException;

import weka.classifiers.AbstractClassifier;
import weka.core.SerializationHelper;

/*
 * carica un classificatore Weka serializzato
 */
public class ClassifierLoader {
    private final String path;

    public ClassifierLoader(String path) {
        this.path = path;
    }

    public AbstractClassifier getClassifier() throws IOException {
        try {
            return (AbstractClassifier) SerializationHelper.read(path);
        }
        catch (Exception e) {
            throw new IOException("Classifier not readable: " + path, e);
        }
    }
}
