/*
 * Mode handed to the AVProcessor, Analyzer and Processor constructors.
 */
package IsletJ;

public enum RunningMode {
    ANALYSIS, VALIDATION
}
