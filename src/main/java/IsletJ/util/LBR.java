/*
 * Splits an RGB processor into three float channels in the order luminance, blue, red; the input
 * must be a ColorProcessor or the cast fails.
 */
package IsletJ.util;

import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/*
 * canali float di una slice a colori: luminanza, blu (invertito se invertBlue), rosso
 */
public class LBR {
    public final FloatProcessor[] channels;

    public LBR(ImageProcessor rgb, boolean invertBlue, boolean normalize) {
        ColorProcessor cp = (ColorProcessor) rgb;
        FloatProcessor r = cp.toFloat(0, null), g = cp.toFloat(1, null), b = cp.toFloat(2, null);
        FloatProcessor l = new FloatProcessor(rgb.getWidth(), rgb.getHeight());
        float[] lp = (float[]) l.getPixels(), rp = (float[]) r.getPixels(), gp = (float[]) g.getPixels(), bp = (float[]) b.getPixels();
        float scale = normalize ? 1f / 255 : 1f;  // normalize: valori in 0..1
        for (int i = 0; i < lp.length; i++) {
            // Luminance uses the original blue, so it must be computed before blue is inverted on
            // the next line; a pure red pixel gives 0.299 × 255 = 76.245 before scaling.
            lp[i] = (0.299f * rp[i] + 0.587f * gp[i] + 0.114f * bp[i]) * scale;
            bp[i] = (invertBlue ? 255 - bp[i] : bp[i]) * scale;
            rp[i] *= scale;
        }
        channels = new FloatProcessor[] {l, b, r};
    }
}
