/*
 * An entity was changed in a transaction without the onUpdating/onUpdated calls that isolate the
 * change.
 */
package resto.db;

public class TransactionIsolationException extends RuntimeException {

    public TransactionIsolationException(String message) {
        super(message);
    }
}
