/*
 * Immutable outcome of one send attempt: a required status plus an optional file name, reply id
 * and error message, all fixed in the constructor and read back through plain getters.
 */
package resto.external.egais.transfer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EgaisSendResult {

    /**
     * Three outcomes: success, and two failure kinds that callers can tell apart. The error kinds
     * carry no behaviour of their own.
     */
    public enum EgaisSendStatus {
        SENT_OK,
        ERROR_TEMPORARY,
        ERROR_PERMANENT
    }


    @NotNull
    private final EgaisSendStatus status;
    @Nullable
    private final String fileName;
    @Nullable
    private final String replyId;
    @Nullable
    private final String errorMessage;

    /**
     * Stores the arguments as given. Status being non-null is only declared by the annotation, so
     * this constructor does not check it.
     */
    public EgaisSendResult(@NotNull EgaisSendStatus status,
                           @Nullable String fileName,
                           @Nullable String replyId,
                           @Nullable String errorMessage) {
        this.status = status;
        this.fileName = fileName;
        this.replyId = replyId;
        this.errorMessage = errorMessage;
    }

    @NotNull
    public EgaisSendStatus getStatus() {
        return status;
    }

    @Nullable
    public String getFileName() {
        return fileName;
    }

    @Nullable
    public String getReplyId() {
        return replyId;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }
}
