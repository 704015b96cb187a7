/*
 * Checks class binning and the per-slice and total rows on a results table whose areas are circles
 * of the listed diameters, so each derived diameter equals the listed one.
 */
package IsletJ;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import org.junit.jupiter.api.Test;

class IsletParametersTest {
    @Test
    void diametersFallIntoRicordiClassesFromThreshold() {
        ResultsTable rt = new ResultsTable();
        Analyzer.setResultsTable(rt);
        double[][] islets = {{49.9, 1}, {50.1, 1}, {99.9, 1}, {100.1, 1}, {349.9, 1}, {350.1, 1}, {900, 1}, {120, 2}};
        for (double[] islet : islets) {
            rt.incrementCounter();
            rt.addValue("Area", Math.PI * islet[0] * islet[0] / 4);
            rt.addValue("Slice", islet[1]);
        }
        IsletParameters params = new IsletParameters(new Calibration(), 50);
        // Slice 1 only: 49.9 falls under 50, 50.1 and 99.9 go to class 0, 350.1 and 900 to class
        // 6, leaving six islets.
        params.paramsEval(0);
        assertArrayEquals(new int[] {2, 1, 0, 0, 0, 1, 2}, params.hDiam);
        ResultsTable out = params.getOutputRT();
        assertEquals(6, out.getValueAsDouble(0, 0));
        assertEquals(2 * 0.167 + 0.648 + 10.352 + 2 * 15.833, out.getValueAsDouble(2, 0), 1e-9);

        // The total adds the slice-2 islet of 120 to class 1.
        params.paramsEval();
        assertArrayEquals(new int[] {2, 2, 0, 0, 0, 1, 2}, params.hDiam);
        assertEquals("Total", out.getLabel(1));
    }
}
