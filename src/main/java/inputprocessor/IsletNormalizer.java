/*
 * Turns one colour slice into three standardized float slices: luminance, blue and red channels on
 * a 0 to 255 scale, background subtracted in place, then mean 0 and deviation 1.
 */
package inputprocessor;

import IsletJ.Parameters;
import IsletJ.bgcorrector.ParaboloidCorrector;
import IsletJ.colorcorrector.ColorCorrector;
import IsletJ.util.LBR;

import ij.ImagePlus;
import ij.process.ImageProcessor;

/*
 * normalizza una slice a colori: canali LBR, correzione dello sfondo, standardizzazione
 */
public class IsletNormalizer {
    /**
     * Background settings are read when the normalizer is built; a later change needs a new
     * instance.
     */
    private final ParaboloidCorrector bgCorrector = new ParaboloidCorrector(Parameters.bgRadius, Parameters.lightBackground, Parameters.bgPresmoothing);
    private final ColorCorrector colCorrector = new ColorCorrector();

    public ImagePlus getNormalized(ImageProcessor ip, String label) {
        LBR lbr = bgCorrector.correct(new LBR(ip, Parameters.invertBlue, false));
        return new ImagePlus(label, colCorrector.normalize(lbr));
    }
}
