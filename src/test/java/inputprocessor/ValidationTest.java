/*
 * Checks validation against ground truth. Images and ground-truth PNGs are matched by file name,
 * and each matched pair yields one slice of a colour map. The second test builds the pair in
 * memory through testValidation, using an image that has no islets.
 */
package inputprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import IsletJ.Key;
import IsletJ.Parameters;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidationTest {
    @TempDir
    Path dir;

    static long pixels(ImageStack map, int slice, int rgb) {
        // Masks off the top byte so only the 24-bit RGB value is compared, and counts matching
        // pixels over the whole slice.
        return IntStream.range(0, map.getWidth() * map.getHeight()).filter(i -> (map.getProcessor(slice).get(i) & 0xffffff) == rgb).count();
    }

    @Test
    void validationPairsEachImageWithItsGroundTruth() throws Exception {
        Islets.setUp(dir);
        Parameters.test = false;
        Parameters.setPath(Key.GT_VALIDATION, dir.resolve("gt").toString());
        Parameters.setPath(Key.IN_VALIDATION, dir.resolve("img").toString());
        Islets.save(Islets.stack(Islets.draw(new ByteProcessor(300, 100), 255, 125), Islets.draw(new ByteProcessor(300, 100), 255, 75, 175),
                Islets.draw(new ByteProcessor(300, 100), 255, 400)), dir.resolve("gt"));
        // a come il suo ground truth, b diversa; c manca, d non è nel ground truth
        Islets.save(Islets.stack(Islets.draw(new ByteProcessor(300, 100), 255, 125), Islets.draw(new ByteProcessor(300, 100), 255, 125),
                Islets.draw(new ByteProcessor(300, 100), 255, 75)), dir.resolve("img"));
        // Renaming gives img a.png, b.png and d.png against gt a.png, b.png and c.png, so only a
        // and b have a partner.
        Files.move(dir.resolve("img/c.png"), dir.resolve("img/d.png"));

        AVProcessor processor = new AVProcessor();
        processor.run();
        ImageStack map = processor.getValidationMap().getStack();
        // Expects two slices, a then b, because c and d are left out.
        assertEquals(2, map.getSize());
        assertEquals("b.png", map.getSliceLabel(2));
        assertTrue(pixels(map, 1, 0x00ff00) > 0);
        // The identical pair a, with one 125 µm islet each, has green only, while b, with 125
        // against 75 and 175, shows all three colours.
        assertEquals(0, pixels(map, 1, 0xff0000) + pixels(map, 1, 0x0000ff));
        for (int rgb : new int[] {0x00ff00, 0xff0000, 0x0000ff})
            assertTrue(pixels(map, 2, rgb) > 0);
    }

    @Test
    void anImageWithoutIsletsStillGetsItsMap() throws Exception {
        Islets.setUp(dir);
        AVProcessor processor = AVProcessor.testValidation(Islets.stack(new ByteProcessor(300, 100)),
                Islets.stack(Islets.draw(new ByteProcessor(300, 100), 255, 125)), null);
        processor.run();
        assertTrue(pixels(processor.getValidationMap().getStack(), 1, 0x0000ff) > 0);
    }
}
