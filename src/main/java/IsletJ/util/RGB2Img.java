package IsletJ.util;

import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

public class RGB2Img {
    /*
     * stack float di tre slice -> rgb (rosso, verde, blu), ogni slice scalata in 0..255
     */
    public static ColorProcessor stack2color(ImageStack stack) {
        ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
        for (int c = 1; c <= 3; c++) {
            ImageProcessor ip = stack.getProcessor(c).duplicate();
            ip.resetMinAndMax();
            cp.setChannel(c, (ByteProcessor) ip.convertToByte(true));
        }
        return cp;
    }
}
