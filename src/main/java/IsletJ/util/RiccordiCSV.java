package IsletJ.util;

import IsletJ.IsletParameters;
import IsletJ.Key;
import IsletJ.Parameters;

import ij.measure.ResultsTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;

/*
 * .csv dei descrittori: immagine, n. isole, diametro medio, IEQ, classi di Ricordi, valida
 */
public class RiccordiCSV {
    private static final int BINS = 7;

    /*
     * ricomincia il .csv con la sola intestazione
     */
    public static void csvWriteHeader() {
        new File(Parameters.getPath(Key.OUTPUT_A), ResultWriter.CSV).delete();
        List<Object> header = new ArrayList<>(Arrays.asList("Image", "Islets", "Mean diameter (\u00b5m)", "IEQ"));
        header.addAll(IsletParameters.classLabels(Parameters.thrDiam));
        header.add("Valid");
        ResultWriter.csvWrite(csvCellProcessors(), header);
    }

    public static CellProcessor[] csvCellProcessors() {
        CellProcessor[] processors = new CellProcessor[5 + BINS];
        Arrays.fill(processors, new Optional());
        processors[0] = new NotNull();
        return processors;
    }

    /*
     * una riga del .csv con l'ultima riga di rt; rt e hist null lasciano vuote le celle
     */
    public static List<Object> csvData(String label, ResultsTable rt, int[] hist, boolean valid) {
        return csvData(label, rt, rt == null ? 0 : rt.size() - 1, hist, valid);
    }

    private static List<Object> csvData(String label, ResultsTable rt, int row, int[] hist, boolean valid) {
        List<Object> data = new ArrayList<>();
        data.add(label);
        for (int c = 0; c < 3; c++)
            data.add(rt == null ? null : rt.getValueAsDouble(c, row));
        for (int i = 0; i < BINS; i++)
            data.add(hist == null ? null : hist[i]);
        data.add(valid);
        return data;
    }

    /*
     * aggiunge la riga di una slice
     */
    public static void saveDescriptors(String label, ResultsTable outputRT, int[] hist) {
        ResultWriter.csvWrite(csvCellProcessors(), csvData(label, outputRT, hist, true));
    }

    /*
     * riscrive tutte le righe con il loro flag: gli istogrammi sono quelli delle ultime slice
     */
    public static void saveDescriptors(String[] labels, ResultsTable outputRT, List<int[]> histograms, List<Boolean> valid) {
        int offset = valid.size() - histograms.size();
        for (int i = 0; i < histograms.size(); i++)
            ResultWriter.csvWrite(csvCellProcessors(),
                    csvData(labels[offset + i], outputRT, i, histograms.get(i), valid.get(offset + i)));
    }
}
