/*
 * Writes into the configured folders: images as PNG named after their title, and CSV rows appended
 * to islets.csv in the analysis output folder, reopening the file on each call so every row lands
 * after what is already there. A write error on the CSV becomes an UncheckedIOException.
 */
package IsletJ.util;

import IsletJ.Key;
import IsletJ.Parameters;

import ij.IJ;
import ij.ImagePlus;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.List;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/*
 * scrive i risultati nella cartella di output
 */
public class ResultWriter {
    /**
     * Shared with RiccordiCSV, which deletes this file and starts it again from the header.
     */
    static final String CSV = "islets.csv";

    public static void saveImage(ImagePlus img, Key key) {
        IJ.saveAs(img, "png", Paths.get(Parameters.getPath(key), img.getTitle()).toString());
    }

    /*
     * aggiunge una riga al .csv dell'analisi
     */
    public static void csvWrite(CellProcessor[] processors, List<?> row) {
        String path = Paths.get(Parameters.getPath(Key.OUTPUT_A), CSV).toString();
        try (CsvListWriter writer = new CsvListWriter(new FileWriter(path, true), CsvPreference.STANDARD_PREFERENCE)) {
            writer.write(row, processors);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
