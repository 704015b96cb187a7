/*
 * Draws the per-class islet counts as an XChart bar chart labelled with the Ricordi classes from
 * thrDiam and saves it as PNG in the analysis output folder. A slice's saved chart is marked
 * invalid or valid again by renaming its file with or without the _invalid suffix, built from the
 * same name the save used.
 */
package inputprocessor;

import IsletJ.IsletParameters;
import IsletJ.Key;
import IsletJ.Parameters;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.BitmapEncoder.BitmapFormat;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;

/*
 * istogramma dei diametri nelle sette classi di Ricordi
 */
public class Histogram {
    private static final String INVALID = "_invalid";
    private final int nSlices;
    private final double thrDiam;

    /**
     * One image and the current global minimum diameter.
     */
    public Histogram() {
        this(1, Parameters.thrDiam);
    }

    public Histogram(int nSlices, double thrDiam) {
        this.nSlices = nSlices;
        this.thrDiam = thrDiam;
    }

    /**
     * hist needs one count per class label, seven in all; the series name tells how many images
     * the counts cover.
     */
    public CategoryChart getHistogram(int[] hist, String title) {
        CategoryChart chart = new CategoryChartBuilder().width(640).height(400).title(title)
                .xAxisTitle("Diameter (\u00b5m)").yAxisTitle("Islets").build();
        chart.addSeries(nSlices + " image(s)",
                IsletParameters.classLabels(thrDiam),
                IntStream.of(hist).boxed().collect(Collectors.toList()));
        return chart;
    }

    /*
     * salva l'istogramma come name.png nella cartella di output
     */
    public void saveHistogram(int[] hist, String name, String title) throws IOException {
        BitmapEncoder.saveBitmap(getHistogram(hist, title), file(name, "").getPath(), BitmapFormat.PNG);
    }

    public static void setValid(String label) {
        // The rename result is ignored: if the source file is missing, nothing changes.
        file(sliceName(label), INVALID).renameTo(file(sliceName(label), ""));
    }

    public static void setInvalid(String label) {
        file(sliceName(label), "").renameTo(file(sliceName(label), INVALID));
    }

    // nome con cui AVProcessor salva l'istogramma della slice
    private static String sliceName(String label) {
        // Input folder in and label c.png give in_c.png, saved as in_c.png.png.
        return Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName() + "_" + label;
    }

    private static File file(String name, String suffix) {
        return new File(Parameters.getPath(Key.OUTPUT_A), name + suffix + ".png");
    }
}
