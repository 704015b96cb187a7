/*
 * Runs the analysis on small synthetic stacks and checks counts, CSV rows, saved files and
 * overlays; the expected bins read the numbers passed to Islets.draw as islet diameters.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IsletJ.IsletPlus;
import IsletJ.RunningMode;

import ij.ImagePlus;
import ij.gui.OvalRoi;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalysisTest {
    @TempDir
    Path dir;

    @Test
    void analysisCountsEachImageAndWritesItsResults() throws Exception {
        Islets.setUp(dir);
        // Diameters 75, 125, 175 and 400, then 75 twice, then 225: classes 0, 1, 2 and 6, then 0
        // twice, then 3.
        IsletPlus img = Islets.stack(Islets.draw(new ByteProcessor(300, 100), 255, 75, 125, 175, 400),
                Islets.draw(new ByteProcessor(300, 100), 255, 75, 75), Islets.draw(new ByteProcessor(300, 100), 255, 225, 30));
        img.show();
        AVProcessor processor = AVProcessor.testAnalysis(img, null);
        processor.run();

        // The totals add the per-image bins: 1 + 2 + 0 in class 0, and one each in classes 1, 2, 3
        // and 6.
        assertArrayEquals(new int[] {3, 1, 1, 1, 0, 0, 1}, processor.getHistogramData());
        List<String> csv = Files.readAllLines(dir.resolve("islets.csv"));
        // One header line plus one row per image.
        assertEquals(4, csv.size());
        assertArrayEquals(new int[] {1, 1, 1, 0, 0, 0, 1}, Islets.bins(csv.get(1)));
        assertArrayEquals(new int[] {2, 0, 0, 0, 0, 0, 0}, Islets.bins(csv.get(2)));
        assertArrayEquals(new int[] {0, 0, 0, 1, 0, 0, 0}, Islets.bins(csv.get(3)));
        assertTrue(csv.get(3).startsWith("c.png,1.0,"));
        assertTrue(Files.exists(dir.resolve("c.png")));
        // The histogram name joins the input folder name, an underscore, the label and .png.
        assertTrue(Files.exists(dir.resolve("in_c.png.png")));
        // One outline per islet: 4 + 2 + 1.
        assertEquals(7, img.getOverlay().size());
        assertEquals(0, img.getStack().getProcessor(3).get(0, 0));  // l'input mostrato non è invertito
    }

    @Test
    void segmentingTheCurrentImageInvertsAndFillsIt() throws Exception {
        Islets.setUp(dir);
        ImageProcessor ip = Islets.draw(new ByteProcessor(100, 100), 255, 400);
        ip.setColor(0);
        ip.fill(new OvalRoi(30, 46, 8, 8));
        ImagePlus segmented = new Analyzer(Islets.stack(ip, new ByteProcessor(100, 100)), RunningMode.ANALYSIS).analyzer();

        // The black hole inside the filled region stays 0 and a pixel outside becomes 255, while
        // the blank second slice reads 255 at the hole's spot.
        assertEquals(0, segmented.getProcessor().get(34, 50));
        assertEquals(255, segmented.getProcessor().get(90, 5));
        assertEquals(255, segmented.getStack().getProcessor(2).get(34, 50));
        // The input processor must keep its own values.
        assertEquals(0, ip.get(34, 50));
        assertTrue(Files.exists(dir.resolve("b.png")));
        // senza classificatore un'immagine RGB non è una maschera: l'errore arriva al chiamante
        assertThrows(ExecutionException.class, () -> new Analyzer(new ImagePlus("rgb.png", new ColorProcessor(100, 100)), RunningMode.ANALYSIS).analyzer());
    }
}
