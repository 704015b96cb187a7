/*
 * Turns the particle rows of ImageJ's shared results table into islet counts: each row's area
 * gives an equivalent circle diameter, rows under thrDiam are dropped, and the rest are binned
 * into seven size classes that also weight the IEQ sum. Each evaluation appends one labelled row
 * (count, mean diameter, IEQ) to this instance's own output table and replaces hDiam with that
 * evaluation's bins, so hDiam reflects only the latest call.
 */
package IsletJ;

import ij.measure.Calibration;
import ij.measure.ResultsTable;

import java.util.Arrays;
import java.util.List;

/*
 * classi di diametro di Ricordi e IEQ dalle righe della results table condivisa
 */
public class IsletParameters {
    // fattori IEQ di Ricordi per classe: [thrDiam,100), [100,150), ..., >=350
    private static final double[] IEQ = {0.167, 0.648, 1.685, 3.5, 6.315, 10.352, 15.833};
    private final double thrDiam;
    private final String unit;
    private final ResultsTable outputRT = new ResultsTable();
    public int[] hDiam;

    // etichette delle classi di diametro, da thrDiam
    public static List<String> classLabels(double thrDiam) {
        return Arrays.asList((int) thrDiam + "-100", "100-150", "150-200", "200-250", "250-300", "300-350", ">=350");
    }

    public IsletParameters(Calibration cal, double thrDiam) {
        this.thrDiam = thrDiam;
        this.unit = cal.getUnit();
    }

    /*
     * parametri della slice idx (da 0)
     */
    public void paramsEval(int idx) {
        eval(idx + 1, "Slice " + (idx + 1));
    }

    /*
     * parametri di tutte le slice
     */
    public void paramsEval() {
        eval(0, "Total");
    }

    /**
     * A slice of 0 takes every row; otherwise only rows whose Slice column equals that 1-based
     * number.
     */
    private void eval(int slice, String label) {
        ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
        hDiam = new int[IEQ.length];
        double sumDiam = 0, ieq = 0;
        int n = 0;
        for (int row = 0; row < rt.size(); row++) {
            if (slice > 0 && rt.getValue("Slice", row) != slice)
                continue;
            double diam = 2 * Math.sqrt(rt.getValue("Area", row) / Math.PI);
            if (diam < thrDiam)
                continue;
            // 120 gives (120 - 100) / 50 = 0, plus 1, class 1; 349.9 gives 4 + 1, class 5; 900
            // gives 17, capped to class 6.
            int cls = diam < 100 ? 0 : Math.min(IEQ.length - 1, (int) ((diam - 100) / 50) + 1);
            hDiam[cls]++;
            ieq += IEQ[cls];
            sumDiam += diam;
            n++;
        }
        outputRT.incrementCounter();
        outputRT.addLabel(label);
        outputRT.addValue("Islets", n);
        // With no islets left the mean is 0 instead of a division by zero.
        outputRT.addValue("Mean diameter (" + unit + ")", n > 0 ? sumDiam / n : 0);
        outputRT.addValue("IEQ", ieq);
    }

    public ResultsTable getOutputRT() {
        return outputRT;
    }
}
