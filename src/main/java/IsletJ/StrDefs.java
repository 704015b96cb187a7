/*
 * Completion messages for a validation run and an analysis run.
 */
package IsletJ;

public class StrDefs {
    public static final String FINISHED = "Validation finished";
    public static final String FINISHED_A = "Analysis finished";
}
