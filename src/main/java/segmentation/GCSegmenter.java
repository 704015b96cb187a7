/*
 * Segments a float stack pixel by pixel with a trained Weka classifier: each slice becomes one
 * numeric attribute, the classifier predicts background or islet, and islet pixels are set to 255
 * in a new single-slice mask titled like the input. The classifier must have been trained on the
 * same layout, one numeric attribute per slice followed by the two-value class.
 */
package segmentation;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.util.ArrayList;
import java.util.Arrays;

import weka.classifiers.AbstractClassifier;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;

/*
 * classifica ogni pixel dai suoi valori nelle slice dello stack float: sfondo 0, isola 255
 */
public class GCSegmenter {
    private final AbstractClassifier classifier;
    private final int width;
    private final int height;

    public GCSegmenter(AbstractClassifier classifier, int width, int height) {
        this.classifier = classifier;
        this.width = width;
        this.height = height;
    }

    public ImagePlus getSegmentationOfFloatStack(ImagePlus img) throws Exception {
        ImageStack stack = img.getStack();
        int nChannels = stack.getSize();
        // un attributo numerico per slice, poi la classe nominale
        ArrayList<Attribute> attributes = new ArrayList<>();
        for (int c = 1; c <= nChannels; c++)
            attributes.add(new Attribute("channel" + c));
        attributes.add(new Attribute("class", Arrays.asList("background", "islet")));
        Instances data = new Instances("pixels", attributes, 0);
        data.setClassIndex(nChannels);
        float[][] values = new float[nChannels][];
        for (int c = 0; c < nChannels; c++)
            values[c] = (float[]) stack.getProcessor(c + 1).convertToFloat().getPixels();
        ByteProcessor mask = new ByteProcessor(width, height);
        for (int i = 0; i < width * height; i++) {
            Instance pixel = new DenseInstance(nChannels + 1);
            // Linking the dataset gives the instance its attribute types; the class value is left
            // missing for the classifier to predict.
            pixel.setDataset(data);
            for (int c = 0; c < nChannels; c++)
                pixel.setValue(c, values[c][i]);
            // The prediction is the class index, so 1 means islet.
            if (classifier.classifyInstance(pixel) == 1)
                mask.set(i, 255);
        }
        return new ImagePlus(img.getTitle(), mask);
    }
}
