/*
 * Segments every slice of an image in the background and measures its islets, returning the stack
 * of filled masks. With a classifier each slice is background-corrected, colour-normalized and
 * classified by a new GCSegmenter; without one the slice itself is the mask. Each mask is
 * inverted, hole-filled, saved and searched for ROIs, and slices with results add a CSV row. In
 * analysis mode the last paramsEval histogram is kept in histRic and shown by done(). Analyzer
 * runs it with execute() and waits on get().
 */
package inputprocessor;

import IsletJ.IsletParameters;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.ParticleFilter;
import IsletJ.RunningMode;
import IsletJ.bgcorrector.BGCorrector;
import IsletJ.bgcorrector.ParaboloidCorrector;
import IsletJ.colorcorrector.ColorCorrector;
import IsletJ.util.LBR;
import IsletJ.util.RGB2Img;
import IsletJ.util.ResultWriter;
import IsletJ.util.RiccordiCSV;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Binary;
import ij.process.ImageProcessor;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.SwingWorker;

import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.XChartPanel;

import segmentation.GCSegmenter;

import weka.classifiers.AbstractClassifier;

/*
 * worker che segmenta e analizza le immagini
 */
public class AnalyzerWorker extends SwingWorker<ImagePlus, Void> {
    /**
     * Set by done() from get(); it stays null until then, or if the work failed.
     */
    ImagePlus result;
    private final ImagePlus img;
    private ImageStack stackOut;
    /**
     * The correctors are built once from the current Parameters and reused for every slice.
     */
    private final BGCorrector bgCorrector;
    private final ColorCorrector colCorrector;
    private final ParticleFilter filter;
    private final int nSlices;
    private AbstractClassifier classifier;
    private final int width;
    private final int height;
    /**
     * Holds hDiam of the latest slice with results, then, in analysis mode, the one from the final
     * paramsEval(); it stays null when no rows were found.
     */
    private int[] histRic;
    private final RunningMode mode;
    private int cnt = 0;
    private ImageCanvas canvas;

    /**
     * Prepares the shared results table as AVProcessor does and writes the CSV header in analysis
     * mode; a null classifier makes each slice its own mask.
     */
    public AnalyzerWorker(ImagePlus img, AbstractClassifier classifier, RunningMode mode) {
        
        bgCorrector = new ParaboloidCorrector(Parameters.bgRadius, Parameters.lightBackground, Parameters.bgPresmoothing);
        colCorrector = new ColorCorrector();
        filter = new ParticleFilter(Parameters.dXpixNorm, Parameters.dXpixNorm, Parameters.optMagnif);
        
        if (img == null)
            throw new IllegalArgumentException("input parameter equal to null");
        this.img = img;
        this.width = img.getWidth();
        this.height = img.getHeight();
        this.stackOut = new ImageStack(width, height);
        this.classifier = classifier;
        this.mode = mode;
        this.nSlices = img.getNSlices();
        ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
        if (rt == null)
            rt = new ResultsTable();
        rt.setDefaultHeadings();
        ij.plugin.filter.Analyzer.setResultsTable(rt);
        if (mode == RunningMode.ANALYSIS)
            RiccordiCSV.csvWriteHeader();
    }

    public AnalyzerWorker(ImagePlus img, RunningMode mode) {
        this(img, null, mode);
    }

    private Calibration setCalibration(double pw, double magnif) {
        Calibration cal = new Calibration();
        cal.setUnit("\u00b5m");
        cal.pixelWidth = pw / magnif;
        cal.pixelHeight = pw / magnif;
        return cal;
    }

    @Override
    protected ImagePlus doInBackground() throws Exception {
        // Passed to LBR as its normalize flag; it is never set to true here.
        boolean normalize = false;
        ImageProcessor ips;
        ImageStack stackIn = img.getStack();

        Overlay overlay = new Overlay();
        img.setOverlay(overlay);
        Calibration cal = setCalibration(Parameters.dXpixNorm, Parameters.optMagnif);
        IsletParameters islParams = new IsletParameters(cal, Parameters.thrDiam);
        ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
        if (rt == null)
            rt = new ResultsTable();
        rt.reset();
        rt.setDefaultHeadings();
        Binary filler = new Binary();  // filtro binario
        filler.setup("fill holes", null);  // setto il filtro
        for (int idx = 0; idx < nSlices && !isCancelled(); idx++) {
            ImagePlus runner;  // runner è l'immagine segmentata della slice
            
            // Without a classifier the slice is duplicated as the mask, taking the image title
            // when the slice has no label, so img is not altered by the steps below.
            if (classifier != null) {
                LBR lbr = new LBR(stackIn.getProcessor(idx + 1), Parameters.invertBlue,  normalize);  // carica solo l'i-esima slice
                // Background correction comes before colour normalization, which yields the float
                // stack fed to the segmenter.
                lbr = bgCorrector.correct(lbr);
                ImageStack result = colCorrector.normalize(lbr);
                ImagePlus normalized = new ImagePlus(stackIn.getSliceLabel(idx + 1), result);  // assegna il nome della label alla slice
                ImageProcessor ip = RGB2Img.stack2color(result);  // converte da float a rgb
                if (Parameters.showNormalized) {  // mostra l'immagine normalizzata
                    stackIn.setProcessor(ip, idx + 1);
                    img.setStack(stackIn);
                }
                // segmentazione
                GCSegmenter segmenter = new GCSegmenter(classifier, width, height);
                // Unlike AVProcessor, a new segmenter is created for every slice.
                runner = segmenter.getSegmentationOfFloatStack(normalized);
            }
            else
                runner = new ImagePlus(Objects.requireNonNullElse(stackIn.getSliceLabel(idx + 1), img.getTitle()), stackIn.getProcessor(idx + 1).duplicate());
            runner.setCalibration(cal);
            ips = runner.getProcessor();
            ips.invert();
            // This is the same fill as in AVProcessor, with the black-background preference put
            // back afterwards.
            AVProcessor.fillHoles(filler, ips);
            stackOut.addSlice(runner.getTitle(), ips);  // aggiunge ad uno stack da restituire alla fine dei calcoli
            ResultWriter.saveImage(runner, Key.OUTPUT_A);  // salva l'immagine segmentata
            
            // settaggio del ROI dell'islet
            RoiGetter roiGetter = new RoiGetter(runner, overlay, Parameters.thrDiam, idx+1);
            roiGetter.getRois();  // ottiene le roi
            
            // rt is reset only before the loop, so after the first slice with rows every later
            // slice also writes a CSV row here.
            if (rt.getCounter() > 0) {
                islParams.paramsEval(idx);  // per ogni slice va in paramsEval()
                histRic = islParams.hDiam;
                // The row carries only the slice title; both data arguments are null.
                ResultWriter.csvWrite(RiccordiCSV.csvCellProcessors(), RiccordiCSV.csvData(runner.getTitle(), null, null, true));
            }
        }
        // istogramma complessivo in modalità analisi
        if (mode == RunningMode.ANALYSIS)
            if (rt.getCounter() > 0) {
                islParams.paramsEval();
                histRic = islParams.hDiam;
            }
        // Masks appear in processing order under their slice titles; a cancelled run returns only
        // the slices done so far.
        return new ImagePlus(img.getTitle(), stackOut);
    }

    @Override
    protected void done() {
        try {
            // get() blocks until doInBackground ends. On failure result stays null and the trace is
            // printed; Analyzer gets the failure from its own get().
            result = get();
            if (mode == RunningMode.ANALYSIS) {
                if (histRic != null) {
                    // The chart uses Histogram's default constructor, while AVProcessor passes a
                    // slice count.
                    CategoryChart chart = new Histogram().getHistogram(histRic, "Histogram of Islet diameters");
                    // done() runs on the event thread, where SwingWrapper cannot show a frame
                    JFrame h = AVProcessor.getHistogramChart(new XChartPanel<>(chart), "Histogram");
                    h.addKeyListener(IJ.getInstance());
                    h.setVisible(true);  
                    WindowManager.addWindow(h);
                }
                else
                    IJ.error("No islets found, check threshold");
            }
        }
        catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until done() has run.
     */
    public ImagePlus getSegmented() {
        return result;
    }

    public int[] getHistogram() {
        return histRic;
    }

}
