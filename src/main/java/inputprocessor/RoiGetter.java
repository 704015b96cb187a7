/*
 * Runs ImageJ's particle analysis on one segmented slice, keeping black particles at least as
 * large as a circle of diameter thrDiam. Their area rows are appended to the shared results table
 * and tagged with the slice number, which IsletParameters filters on, and their outlines go into
 * the given overlay at that slice.
 */
package inputprocessor;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

/*
 * trova le isole (da thrDiam in su) della slice segmentata: righe nella results table condivisa, contorni nell'overlay
 */
public class RoiGetter {
    private final ImagePlus img;
    private final Overlay overlay;
    private final double thrDiam;
    private final int slice;

    public RoiGetter(ImagePlus img, Overlay overlay, double thrDiam, int slice) {
        this.img = img;
        this.overlay = overlay;
        this.thrDiam = thrDiam;
        this.slice = slice;
    }

    public void getRois() {
        ResultsTable rt = Analyzer.getResultsTable();
        int first = rt.size();
        Calibration cal = img.getCalibration();
        // Circle area over pixel area: thrDiam 50 with 1 × 1 pixels gives π × 2500 / 4 ≈ 1963
        // pixels.
        double minPixels = Math.PI * thrDiam * thrDiam / 4 / (cal.pixelWidth * cal.pixelHeight);
        RoiManager manager = new RoiManager(true);
        // A hidden manager collects only this call's outlines, not those of earlier slices.
        ParticleAnalyzer.setRoiManager(manager);
        ParticleAnalyzer analyzer = new ParticleAnalyzer(ParticleAnalyzer.ADD_TO_MANAGER, Measurements.AREA, rt, minPixels, Double.POSITIVE_INFINITY);
        analyzer.setHideOutputImage(true);
        img.getProcessor().setThreshold(0, 0, ImageProcessor.NO_LUT_UPDATE);  // isole nere su bianco
        analyzer.analyze(img, img.getProcessor());
        // Only rows added by this call get the slice number.
        for (int row = first; row < rt.size(); row++)
            rt.setValue("Slice", row, slice);
        for (Roi roi : manager.getRoisAsArray()) {
            roi.setPosition(slice);
            overlay.add(roi);
        }
    }
}
