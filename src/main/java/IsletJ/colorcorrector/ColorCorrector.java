/*
 * Builds a new float stack with one standardized copy per channel, in channel order, leaving the
 * input channels unchanged.
 */
package IsletJ.colorcorrector;

import IsletJ.util.LBR;

import ij.ImageStack;
import ij.process.FloatProcessor;
import ij.process.ImageStatistics;

/*
 * standardizza i canali: media zero, deviazione uno
 */
public class ColorCorrector {
    public ImageStack normalize(LBR lbr) {
        ImageStack stack = new ImageStack(lbr.channels[0].getWidth(), lbr.channels[0].getHeight());
        for (FloatProcessor channel : lbr.channels) {
            ImageStatistics stats = channel.getStats();
            FloatProcessor normalized = (FloatProcessor) channel.duplicate();
            normalized.subtract(stats.mean);
            // A flat channel has stdDev 0, so the factor is infinite and the slice loses its
            // finite values.
            normalized.multiply(1 / stats.stdDev);
            stack.addSlice(normalized);
        }
        return stack;
    }
}
