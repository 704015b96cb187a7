/*
 * Process-wide settings read by the processors; the dialog in IsletJ_ overwrites them and tests
 * set them directly, and every change stays for all later code. The path map starts empty, so
 * getPath returns null for any key never set.
 */
package IsletJ;

import java.util.EnumMap;
import java.util.Map;

/*
 * parametri globali, impostati dal dialogo di IsletJ_
 */
public class Parameters {
    public static boolean useClassifier = false;
    public static double bgRadius = 50;
    public static boolean lightBackground = true;
    public static boolean bgPresmoothing = true;
    public static double dXpixNorm = 6.5;  // dimensione del pixel del sensore (µm)
    public static double optMagnif = 10;
    public static double thrDiam = 50;  // diametro minimo (µm)
    public static boolean invertBlue = true;
    public static boolean showNormalized = false;
    public static boolean test = false;
    private static final Map<Key, String> paths = new EnumMap<>(Key.class);

    public static String getPath(Key key) {
        return paths.get(key);
    }

    public static void setPath(Key key, String path) {
        paths.put(key, path);
    }
}
