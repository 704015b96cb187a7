/*
 * Segments every slice of an islet image stack and collects the islet ROIs of all slices in one
 * overlay. A slice is either normalized and classified with a Weka classifier, or used directly as
 * the mask; each mask is then inverted, hole-filled and saved. run() gets the image and classifier
 * and starts the inner Worker, which does the slice work off the event thread and shows the
 * results in done(). In analysis mode each slice's histogram is kept, so handleImageToggle can
 * re-sum the slices marked valid, redraw frame h and rewrite the CSV. In validation mode the mask
 * stack is compared with the ground truth.
 */
package inputprocessor;

import IsletJ.GT;
import IsletJ.IsletParameters;
import IsletJ.IsletPlus;
import IsletJ.Key;
import IsletJ.Parameters;
import IsletJ.RunningMode;
import IsletJ.StrDefs;
import IsletJ.util.RGB2Img;
import IsletJ.util.ResultWriter;
import IsletJ.util.RiccordiCSV;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Binary;
import ij.process.ImageProcessor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.SwingWrapper;
import org.knowm.xchart.XChartPanel;

import segmentation.GCSegmenter;

import weka.classifiers.AbstractClassifier;

/*
 * classe che processa le immagini di analisi e di validazione
 */
public class AVProcessor {
    /**
     * Ground-truth stack, used only in validation mode: it comes from Processor in run() or from
     * testValidation, and is null for testAnalysis.
     */
    private ImagePlus gt;
    private ImagePlus segmented;
    private ImagePlus validation;
    public IsletPlus img; // originale
    private ImagePlus histImgs;
    private String classifierPath;
    private final RunningMode mode; // tipo di processore: validation, analisi

    /**
     * Receives one filled mask per processed slice, in slice order; its size must equal img's, so
     * it is rebuilt in run() and in the test constructor once img is known.
     */
    private ImageStack stackOut;
    private int nSlices;
    private int width;
    private int height;
    private AbstractClassifier classifier;
    private ResultsTable outputRT;
    /**
     * Filled when the worker starts; handleImageToggle indexes it by slice position, so it can
     * only be used after processing has begun.
     */
    private String[] sliceLabels;
    private Worker worker;
    // histogram esportato dopo l'esecuzione
    private int[] histTot;
    /**
     * Panel currently held in frame h; handleImageToggle removes it and adds a fresh one.
     */
    private JPanel hPanel;

    /**
     * Runs the segmentation on a background thread: doInBackground fills stackOut, histograms and
     * histTot, and done() then shows them on the event thread.
     */
    private class Worker extends SwingWorker<Void, Void> {
        @Override
        protected Void doInBackground() throws Exception {
            ImageProcessor ipsRGB;
            ImageStack hStack = null;
            ImageStack stackIn = img.getStack();
            sliceLabels = stackIn.getSliceLabels();
            // One overlay serves all slices; it is handed to each RoiGetter below together with
            // that slice's position.
            Overlay overlay = new Overlay();
            img.setOverlay(overlay);
            // Pixel size in micrometres is the normalized pixel width divided by the
            // magnification, e.g. 6.5 and 10 give 0.65 µm per pixel.
            Calibration cal = setCalibration(Parameters.dXpixNorm, Parameters.optMagnif);
            IsletParameters islParams = new IsletParameters(cal, Parameters.thrDiam);
            // This is the shared table installed by initRT; it is reset only here, before the
            // loop, so its row counter keeps growing across slices.
            ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
            if (rt == null)
                rt = new ResultsTable();
            rt.reset();
            rt.setDefaultHeadings();
            Binary filler = new Binary();
            // The fill-holes filter is set up once and reused for every slice.
            filler.setup("fill holes", null);
            // One segmenter sized to the stack serves all slices; it is only called when a
            // classifier is present.
            GCSegmenter gc = new GCSegmenter(classifier, width, height);
            IsletNormalizer normalizer = null;
            if (classifier != null)
                normalizer = new IsletNormalizer();
            // idx is zero-based while ImageStack positions start at 1, hence idx + 1; cancelling
            // the worker stops the loop before the next slice.
            for (int idx = 0; idx < nSlices && !isCancelled(); idx++) {
                ImagePlus tmp;
                if (classifier != null) {
                    ImageProcessor ip = stackIn.getProcessor(idx + 1);
                    String sliceLabel = stackIn.getSliceLabel(idx + 1);
                    ImagePlus normalized = normalizer.getNormalized(ip, sliceLabel);
                    ipsRGB = RGB2Img.stack2color(normalized.getStack());
                    // Replaces the shown slice with the RGB version of the normalized one, so the
                    // input stack itself is changed.
                    if (Parameters.showNormalized) {
                        stackIn.setProcessor(ipsRGB, idx + 1);
                        img.setStack(stackIn);
                    }
                    tmp = gc.getSegmentationOfFloatStack(normalized);
                } else
                    tmp = new ImagePlus(stackIn.getSliceLabel(idx + 1), stackIn.getProcessor(idx + 1).duplicate());
                tmp.setCalibration(cal);
                ImageProcessor ips = tmp.getProcessor();
                ips.invert();
                fillHoles(filler, ips);
                // stackOut later becomes the segmented image that validation mode compares with
                // gt.
                stackOut.addSlice(tmp.getTitle(), ips);
                ResultWriter.saveImage(tmp, Key.OUTPUT_A);
                // The mask is passed with the diameter threshold and the 1-based slice position.
                RoiGetter roiGetter = new RoiGetter(tmp, overlay, Parameters.thrDiam, idx + 1);
                roiGetter.getRois();
                // Since rt is not reset per slice, once any slice has produced rows every later
                // slice enters this branch.
                if (rt.getCounter() > 0) {
                    islParams.paramsEval(idx);
                    // hDiam is taken as this slice's histogram; the islet count is the sum of its
                    // bins, e.g. bins {4, 0, 1} give the title "s1: 5 islets".
                    histTot = islParams.hDiam;
                    int islets = IntStream.of(histTot).sum();
                    String title = tmp.getTitle() + ": " + islets + " islets";
                    BufferedImage bImg = getHistogramBuffered(histTot, title);
                    ImagePlus hImage = new ImagePlus(Integer.toString(idx), bImg);
                    // The histogram stack takes its size from the first chart image.
                    if (hStack == null)
                        hStack = new ImageStack(hImage.getWidth(), hImage.getHeight());
                    hStack.addSlice(hImage.getProcessor());
                    if (mode == RunningMode.ANALYSIS) {
                        // Entries follow slice order, but only for slices that passed the check
                        // above, i.e. the last ones. evalHistogram pairs them with their flags.
                        histograms.add(histTot);
                        outputRT = islParams.getOutputRT();
                        // salva i numeri relativi alla slice
                        RiccordiCSV.saveDescriptors(stackIn.getSliceLabel(idx + 1),  outputRT, histTot);
                        // The file name is the input path's last element, an underscore and the
                        // slice title, e.g. "batch" and "s1" give "batch_s1".
                        String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString() + "_" + tmp.getTitle();
                        try {
                            new Histogram(1, Parameters.thrDiam).saveHistogram(histTot, fn, title);
                        }
                        catch (Exception e) {
                            // Only an IOException is reported; any other failure while saving is
                            // ignored and the loop goes on.
                            if (e instanceof IOException)
                                IJ.error("Histogram " + fn + " not saved");
                        }
                    }
                }
            }
            // hStack stays null when no slice gave any islet
            if (hStack != null) {
                histImgs = new ImagePlus("histograms", hStack);
                histImgs.show();
            }
            switch (mode) {
                case ANALYSIS:
                    if (rt.getCounter() > 0) {
                        // The call without a slice index refills hDiam, which replaces the last
                        // per-slice histogram in histTot.
                        islParams.paramsEval();
                        histTot = islParams.hDiam;
                    }
                    break;
                case VALIDATION:
                    // The segmented stack is built from stackOut only here and compared with gt by
                    // Validator.
                    segmented = new ImagePlus(img.getTitle(), stackOut);
                    validation = new Validator(gt, segmented).getValidation();
                    validation.setTitle(validation.getTitle() + " validation map");
                    // In test mode the map is computed but not shown.
                    if (!Parameters.test)
                        validation.show();
                    break;
                default:
                    break;
            }
            return null;
        }

        @Override
        protected void done() {
            // get() rethrows any exception from doInBackground as an ExecutionException, which the
            // catch below reports.
            try {
                get();
                // With a histogram and outside test mode the total chart frame opens; with no
                // histogram the error is shown in either mode.
                if (mode == RunningMode.ANALYSIS) {
                    // visualizza l'istogramma totale
                    if (!Parameters.test && (histTot != null)) {
                        String title = histograms.size() + " incl. of " + histograms.size() + " total";
                        hPanel = getHistogramPanel(histTot, title);
                        // The frame is kept in field h so handleImageToggle can later swap its
                        // panel.
                        h = getHistogramChart(hPanel, "All valid images");
                        h.setVisible(true);
                        WindowManager.addWindow(h);
                    }
                    else if (histTot == null)
                        IJ.error("No islets found, check threshold");
                }
                IJ.showMessage((mode == RunningMode.ANALYSIS) ? StrDefs.FINISHED_A : StrDefs.FINISHED);
                if (mode == RunningMode.ANALYSIS) {
                    // The mouseToggleValid listener is added only now, once histograms and
                    // sliceLabels are complete.
                    img.addClickListener(img.mouseToggleValid);
                    // h is set only when the frame was opened above, so nothing is saved in test
                    // mode or when no islets were found.
                    if (h != null) {
                        // salva l'istogramma
                        try {
                            String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString();
                            String title = histograms.size() + " incl. of " + histograms.size() + " total";
                            // The total chart is built for nSlices images, while each per-slice
                            // chart in the loop uses 1.
                            new Histogram(nSlices, Parameters.thrDiam).saveHistogram(histTot, fn, title);
                        }
                        catch (Exception e) {
                            if (e instanceof IOException)
                                IJ.error("Histogram not saved");
                        }
                    }
                }
            }
            catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                IJ.error("Processing failed: " + e.getMessage());
            }
        }
    }

    // riferimento globale alla finestra
    private JFrame h = null;
    /**
     * One histogram per slice that entered the counting branch, in slice order; evalHistogram
     * relies on these being the trailing slices.
     */
    public List<int[]> histograms = new ArrayList<>();

    /**
     * Interactive processor in validation mode; the image and ground truth are chosen later in
     * run().
     */
    public AVProcessor() {
        this(RunningMode.VALIDATION);
    }

    public AVProcessor(RunningMode mode) {
        this.mode = mode;
        // img stays null until run() obtains it.
        classifierPath = Parameters.getPath(Key.CLASSIFIER_NAME);
        initRT();
    }
    
    /**
     * Installs the shared results table so later getResultsTable calls return it, and in analysis
     * mode starts the CSV with its header row.
     */
    private void initRT() {
        // inizializza results table
        ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
        if (rt == null)
            rt = new ResultsTable();
        rt.setDefaultHeadings();
        ij.plugin.filter.Analyzer.setResultsTable(rt);
        if (mode == RunningMode.ANALYSIS)
            RiccordiCSV.csvWriteHeader();
    }
    
    /**
     * Test entry behind the two factories below: the image is given rather than chosen, so sizes
     * and stackOut are set here, and the ground-truth map is cleared first.
     */
    private AVProcessor(RunningMode mode, IsletPlus img, ImagePlus gt, String classifierPath) {
        if (img == null)
            throw new IllegalArgumentException("input parameter equal to null");
        GT.resetMap();
        this.mode = mode;
        this.gt = gt;
        this.img = img;
        this.classifierPath = classifierPath;
        width = img.getWidth();
        height = img.getHeight();
        stackOut = new ImageStack(width, height);
        nSlices = img.getNSlices();
        initRT();       
    }
    
    public static AVProcessor testAnalysis(IsletPlus img, String classifierPath) {
        return new AVProcessor(RunningMode.ANALYSIS, img, null, classifierPath);
    }
    
    public static AVProcessor testValidation(IsletPlus img, ImagePlus gt, String classifierPath) {
        return new AVProcessor(RunningMode.VALIDATION, img, gt, classifierPath);
    }
    
    /*
     * somma gli istogrammi con indice true in valid
     */
    private int evalHistogram(List<Boolean> valid) {
        // valid has one flag per slice but histograms only covers the trailing slices, so the flag
        // iterator starts at valid.size() - histograms.size(); e.g. 5 flags and 3 histograms pair
        // them with flags 2, 3 and 4. histTot is zeroed at its old length, so it must already be
        // set. The number of summed slices is returned.
        int cnt = 0;
        // histograms holds the last slices only: the first ones may have given no islets
        Iterator<Boolean> itValid = valid.listIterator(valid.size() - histograms.size());
        Iterator<int[]> itHist = histograms.iterator();
        histTot = new int[histTot.length]; // assegna tutti zero a histTot
        while (itHist.hasNext()) {
            int[] hist = itHist.next();
            if (itValid.next()) {
                cnt++;
                IntStream.range(0, hist.length).forEach(i -> histTot[i] += hist[i]);
            }
        }
        return cnt;
    }
    
    /**
     * Called after a slice's valid flag changes. It rewrites the whole CSV from the header with
     * the current flags, marks the slice in Histogram and re-sums the valid histograms. It then
     * swaps the panel of frame h and saves the chart as histogram.png in the analysis output
     * folder. It needs the frame and panel that done() creates.
     */
    public void handleImageToggle(List<Boolean> valid, int sliceIdx) {
        // riscrivo i dati nel .csv
        RiccordiCSV.csvWriteHeader();
        RiccordiCSV.saveDescriptors(sliceLabels, outputRT, histograms, valid);
        if (valid.get(sliceIdx))
            Histogram.setValid(sliceLabels[sliceIdx]);
        else
            Histogram.setInvalid(sliceLabels[sliceIdx]);
        int cnt = evalHistogram(valid); // calcola i valid
        // The old panel is removed before the new one is added, so the frame holds one chart.
        h.remove(hPanel);
        String title = cnt + " incl. of " + histograms.size() + " total";
        hPanel = getHistogramPanel(histTot, title);
        h.add(hPanel);
        // Repaint and revalidate make Swing redraw and re-lay out the frame with the new panel.
        h.repaint();
        h.revalidate();
        // salva l'istogramma totale
        BufferedImage image = getHistogramBuffered(histTot, title);
        String path = Paths.get(Parameters.getPath(Key.OUTPUT_A), "histogram.png").toString();
        try {
           // ImageIO.write returns false when no PNG writer is found, which is reported as a
           // message rather than an error.
           boolean result = ImageIO.write(image, "png", new File(path));
           if (!result)
               IJ.showMessage("Histogram not saved");
        }
        catch (IOException e) {
            IJ.error("Histogram not saved");
        }
    }

    /**
     * Outside test mode Processor supplies the input. In validation mode it gives the ground truth
     * first, then the image matched to its slice labels. In analysis mode it gives the image
     * alone, which is linked to this processor and gets the contour listener. Any failure there
     * ends run() without a message. In test mode the image given to a factory is used.
     */
    public void run() {
        if (!Parameters.test) {
            Processor processor = new Processor(mode);
            if (mode == RunningMode.VALIDATION) {
                gt = processor.getGT();
                GT.resetMap();
                try {
                    img = (IsletPlus) processor.getImg(gt.getStack().getSliceLabels());
                }
                catch (Exception e) {
                    return;
                }
            }
            else {
                try {
                    img = (IsletPlus) processor.getImg();
                    img.setAVProcessor(this);
                    img.addClickListener(img.mouseSwitchContours);
                }
                catch (Exception e) {
                    return;
                }
            }
        }
        // img can still be null here if Processor returned none or no image was given in test
        // mode.
        if (img == null)
            throw new IllegalArgumentException("input parameter equal to null");
        width = img.getWidth();
        height = img.getHeight();
        stackOut = new ImageStack(width, height);
        nSlices = img.getNSlices();
        try {
            // If loading the classifier throws an IOException, the error is shown and no worker is
            // started.
            if (Parameters.useClassifier)
                classifier = new ClassifierLoader(classifierPath).getClassifier();
            else
                classifier = null;
            worker = new Worker();
            worker.execute();
        }
        catch (IOException e) {
            IJ.error("Classifier not found");
        }
    }

    /**
     * Calls done() directly; its get() waits for the background work to finish, so validation is
     * set before it is returned.
     */
    public ImagePlus getValidationMap() {
        worker.done();
        return validation;
    }

    /**
     * Waits the same way; histTot then holds the histogram from the last paramsEval call, or null
     * if no rows were found.
     */
    public int[] getHistogramData() {
        worker.done();
        return histTot;
    }

    /*
     * preparazione della calibrazione dell'immagine
     */
    private Calibration setCalibration(double pw, double magnif) {
        // The same unit and size are set on both axes, so pixels are square.
        Calibration cal = new Calibration();
        cal.setUnit("\u00b5m");
        cal.pixelWidth = pw / magnif;
        cal.pixelHeight = pw / magnif;
        return cal;
    }
    
    /**
     * Renders the chart to an image, used for the histogram stack and the saved PNG.
     */
    private BufferedImage getHistogramBuffered(int[] histogram, String title) {
        CategoryChart chart = new Histogram(nSlices, Parameters.thrDiam).getHistogram(histogram, title);
        return BitmapEncoder.getBufferedImage(chart);
    }
    
    /**
     * Wraps the chart in a Swing panel that can be placed in frame h.
     */
    private JPanel getHistogramPanel(int[] histogram, String title) {
        CategoryChart chart = new Histogram(nSlices, Parameters.thrDiam).getHistogram(histogram, title);
        return new XChartPanel(chart);
    }
    
    private JFrame getHistogramChart(int[] histogram, String title) {
        CategoryChart chart = new Histogram(nSlices, Parameters.thrDiam).getHistogram(histogram, title);
        JFrame h = new SwingWrapper(chart).displayChart();
        h.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        h.setTitle(title);
        h.addKeyListener(IJ.getInstance());
        return h;
    }

    // fill holes takes islets as black on white, whatever the "Black background" option
    static void fillHoles(Binary filler, ImageProcessor ips) {
        // The preference is global, so it is saved and put back after the fill.
        boolean blackBackground = Prefs.blackBackground;
        Prefs.blackBackground = false;
        filler.run(ips);
        Prefs.blackBackground = blackBackground;
    }

    /**
     * Shows the panel in a new packed frame that disposes itself on close; both workers' done()
     * use it.
     */
    static JFrame getHistogramChart(JPanel histogramPanel, String title) {
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(histogramPanel);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }

}
