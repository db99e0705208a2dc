package my.com.calvono.rebana.report;

/**
 * Thrown when a report cannot be generated: its template is missing or cannot be compiled, or
 * filling or exporting it failed. Checked, so callers of the report service must handle it.
 */
public class ReportException extends Exception {

    public ReportException(String message) {
        super(message);
    }

    public ReportException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Per Throwable, the message becomes cause.toString().
     */
    public ReportException(Throwable cause) {
        super(cause);
    }
}
