package IsletJ;

import java.util.HashMap;
import java.util.Map;

/*
 * nome dell'immagine -> slice (da 1) nello stack del ground truth
 */
public class GT {
    public static final Map<String, Integer> map = new HashMap<>();

    public static void resetMap() {
        map.clear();
    }
}
