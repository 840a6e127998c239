/*
 * A failed replication result that also keeps the exception that caused the failure, so the
 * caller can decide whether retrying makes sense. The exception is not sent over the wire.
 */
package resto.replication.backoffice;

import org.jetbrains.annotations.Nullable;

public class ReplicationResultWithException extends BackRegistrationResult {

    @Nullable
    private transient Throwable cause;

    public ReplicationResultWithException(SlaveRegistrationStatus status, String errorMsg) {
        super(status, errorMsg);
    }

    @Nullable
    public Throwable getCause() {
        return cause;
    }

    public void setCause(@Nullable Throwable cause) {
        this.cause = cause;
    }
}
