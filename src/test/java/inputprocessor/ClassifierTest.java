/*
 * Trains a Weka SMO on the normalized channels of a synthetic colour image against a mask of the
 * same islets, saves the model, then checks that the analysis with the classifier finds the
 * expected size classes, shows normalized slices and fails with IOException when the model file is
 * missing. The settings are static, so the values set here stay for later code.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import IsletJ.IsletPlus;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weka.classifiers.functions.SMO;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;
import weka.core.SerializationHelper;

class ClassifierTest {
    @TempDir
    Path dir;

    // isole rosse su sfondo chiaro
    static ImageProcessor colour(double... diameters) {
        ColorProcessor cp = new ColorProcessor(300, 100);
        cp.setColor(0xe6dceb);
        cp.fill();
        return Islets.draw(cp, 0xc8283c, diameters);
    }

    @Test
    void classifierSegmentsColourImagesAsTheirMasks() throws Exception {
        Islets.setUp(dir);
        // Set before IsletNormalizer is built, since it reads the background settings at
        // construction.
        Parameters.bgRadius = 100;
        ImageStack channels = new IsletNormalizer().getNormalized(colour(125, 250), "train").getStack();
        ImageProcessor mask = Islets.draw(new ByteProcessor(300, 100), 255, 125, 250);
        ArrayList<Attribute> attributes = new ArrayList<>();
        for (int c = 1; c <= 3; c++)
            attributes.add(new Attribute("channel" + c));
        // Same layout GCSegmenter builds: three numeric channels, then the two-value class last.
        attributes.add(new Attribute("class", Arrays.asList("background", "islet")));
        Instances data = new Instances("train", attributes, 0);
        data.setClassIndex(3);
        // Integer division maps mask 255 to class 1 and 0 to class 0.
        for (int i = 0; i < mask.getPixelCount(); i++)
            data.add(new DenseInstance(1, new double[] {channels.getProcessor(1).getf(i), channels.getProcessor(2).getf(i),
                    channels.getProcessor(3).getf(i), mask.get(i) / 255}));
        SMO smo = new SMO();
        smo.buildClassifier(data);
        String model = dir.resolve("islets.model").toString();
        SerializationHelper.write(model, smo);

        Parameters.useClassifier = true;
        Parameters.showNormalized = true;
        IsletPlus img = Islets.stack(colour(75, 175, 400), colour(75, 75));
        img.show();
        AVProcessor processor = AVProcessor.testAnalysis(img, model);
        processor.run();
        // 75 three times in class 0, 175 in class 2, 400 in class 6.
        assertArrayEquals(new int[] {3, 0, 1, 0, 0, 0, 1}, processor.getHistogramData());
        // With showNormalized the shown slice changes; the mask keeps only the 24 colour bits
        // before comparing with the background colour.
        assertNotEquals(0xe6dceb, img.getStack().getProcessor(1).get(0) & 0xffffff);

        Parameters.setPath(Key.CLASSIFIER_NAME, dir.resolve("none.model").toString());
        assertThrows(IOException.class, () -> new Analyzer(new ImagePlus("one", colour(75)), RunningMode.ANALYSIS).analyzer());
    }
}
