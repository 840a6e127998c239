/*
 * Kind of an error as reported to clients and logs: user-facing back-office errors and warnings,
 * access denials, connection problems, fatal failures, internal errors and detail-only traces.
 */
package resto;

public enum ErrorGroup {
    /** Displayable error of a back-office operation. */
    BACK,
    /** Displayable warning of a back-office operation; the user may go on. */
    BACK_WARN,
    /** Access denied. */
    ACCESS,
    /** Failure to reach a database or an outside service. */
    CONNECT,
    /** Failure the server can't recover from (memory, licence). */
    FATAL,
    /** Internal error. */
    ERROR,
    /** Diagnostic detail, not an error by itself. */
    DETAIL;

    public static ErrorGroup of(boolean warning) {
        return warning ? BACK_WARN : BACK;
    }
}
