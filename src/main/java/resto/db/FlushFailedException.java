/*
 * Writing the in-memory changes to the database failed; the cause is the error of the last flush.
 */
package resto.db;

public class FlushFailedException extends RuntimeException {

    public FlushFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
