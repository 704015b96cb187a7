package IsletJ;

/*
 * percorsi impostati dal dialogo iniziale
 */
public enum Key {
    CLASSIFIER_NAME, IN_ANALYSIS, OUTPUT_A, IN_VALIDATION, GT_VALIDATION
}
