/*
 * Compares each segmented slice with its ground-truth mask pixel by pixel and builds a colour
 * stack with the same labels and title as the segmentation.
 */
package inputprocessor;

import IsletJ.GT;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/*
 * mappa di validazione: verde isola giusta, rosso isola in più, blu isola mancata
 */
public class Validator {
    private final ImagePlus gt;
    private final ImagePlus segmented;

    public Validator(ImagePlus gt, ImagePlus segmented) {
        this.gt = gt;
        this.segmented = segmented;
    }

    public ImagePlus getValidation() {
        ImageStack seg = segmented.getStack();
        ImageStack truth = gt.getStack();
        ImageStack map = new ImageStack(seg.getWidth(), seg.getHeight());
        for (int s = 1; s <= seg.getSize(); s++) {
            String label = seg.getSliceLabel(s);
            ImageProcessor found = seg.getProcessor(s);  // isole nere (0) su bianco
            // The mask slice is looked up by label in GT.map; a label not in the map falls back to
            // the same slice number.
            ImageProcessor expected = truth.getProcessor(GT.map.getOrDefault(label, s));  // isole 255 su 0
            ColorProcessor cp = new ColorProcessor(seg.getWidth(), seg.getHeight());
            for (int i = 0; i < cp.getPixelCount(); i++) {
                boolean isFound = found.get(i) == 0, isExpected = expected.get(i) != 0;
                // Black in the segmentation with mask 255 turns green, black with mask 0 red,
                // white with a nonzero mask blue, and white with mask 0 black.
                cp.set(i, isFound ? (isExpected ? 0x00ff00 : 0xff0000) : (isExpected ? 0x0000ff : 0));
            }
            map.addSlice(label, cp);
        }
        return new ImagePlus(segmented.getTitle(), map);
    }
}
