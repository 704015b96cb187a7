/*
 * Runs the analysis with its interactive review on three slices, then clicks the canvas. A single
 * click toggles the overlay. A double click on slice c marks it invalid, rewrites islets.csv,
 * saves the image under an _invalid name and redraws the totals chart, and a second double click
 * restores it.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IsletJ.IsletPlus;
import IsletJ.Parameters;
import IsletJ.RunningMode;

import ij.gui.ImageCanvas;
import ij.process.ByteProcessor;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.knowm.xchart.XChartPanel;

class ReviewTest {
    @TempDir
    Path dir;

    static void click(ImageCanvas canvas, int count) throws Exception {
        // invokeAndWait runs the listeners on the event thread and returns only after they finish,
        // so the assertions that follow see their effects.
        EventQueue.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, count, false)));
    }

    @Test
    @Timeout(60)
    void clicksSwitchContoursAndDoubleClickExcludesTheSlice() throws Exception {
        Islets.setUp(dir);
        Parameters.test = false;
        // a senza isole: solo b e c hanno un istogramma
        Islets.save(Islets.stack(new ByteProcessor(300, 100), Islets.draw(new ByteProcessor(300, 100), 255, 125),
                Islets.draw(new ByteProcessor(300, 100), 255, 175)), dir.resolve("in"));
        AVProcessor processor = new AVProcessor(RunningMode.ANALYSIS);
        processor.run();
        IsletPlus img = processor.img;
        ImageCanvas canvas = img.getCanvas();
        // The listeners may be attached after run returns, so the test polls every 50 ms; the 60 s
        // timeout ends the test if they never appear.
        while (!Arrays.asList(canvas.getMouseListeners()).contains(img.mouseToggleValid))
            Thread.sleep(50);
        click(canvas, 1);
        assertTrue(img.getHideOverlay());
        click(canvas, 1);
        assertFalse(img.getHideOverlay());

        img.setSlice(3);
        click(canvas, 2);
        List<String> csv = Files.readAllLines(dir.resolve("islets.csv"));
        assertTrue(csv.get(1).endsWith(",true") && csv.get(2).endsWith(",false"));
        assertTrue(Files.exists(dir.resolve("in_c.png_invalid.png")));
        assertTrue(Files.exists(dir.resolve("histogram.png")));
        JFrame total = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("All valid images")).findFirst().get();
        // One included of two: a has no histogram, and c was just excluded, which leaves b.
        assertEquals("1 incl. of 2 total", ((XChartPanel<?>) total.getContentPane().getComponent(0)).getChart().getTitle());

        click(canvas, 2);
        assertTrue(Files.exists(dir.resolve("in_c.png.png")));
        assertTrue(Files.readAllLines(dir.resolve("islets.csv")).get(2).endsWith(",true"));
    }
}
