/*
 * Background correction that runs ImageJ's BackgroundSubtracter with the sliding paraboloid on
 * each channel, changing the channels in place and returning the same LBR.
 */
package IsletJ.bgcorrector;

import IsletJ.util.LBR;

import ij.plugin.filter.BackgroundSubtracter;
import ij.process.FloatProcessor;

/*
 * sottrae lo sfondo di ogni canale con il paraboloide scorrevole di ImageJ
 */
public class ParaboloidCorrector implements BGCorrector {
    private final double radius;
    private final boolean lightBackground;
    private final boolean presmooth;

    public ParaboloidCorrector(double radius, boolean lightBackground, boolean presmooth) {
        this.radius = radius;
        this.lightBackground = lightBackground;
        this.presmooth = presmooth;
    }

    @Override
    public LBR correct(LBR lbr) {
        BackgroundSubtracter subtracter = new BackgroundSubtracter();
        for (FloatProcessor channel : lbr.channels)
            subtracter.rollingBallBackground(channel, radius, false, lightBackground, true, presmooth, true);
        return lbr;
    }
}
