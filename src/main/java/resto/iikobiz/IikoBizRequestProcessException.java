/*
 * Failure to process a request of the cloud service (a queue command or a cloud API call): a
 * technical message, the error code the cloud service and its fronts know, and a description for
 * the user. Without an explicit code (a plain message, or a caught cause) the failure is reported
 * as a server error ("500").
 */
package resto.iikobiz;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

public class IikoBizRequestProcessException extends RestoException {
    private static final String SERVER_ERROR_CODE = "500";

    @NotNull
    private final String code;
    @Nullable
    private final String description;

    public IikoBizRequestProcessException(String message) {
        this(message, SERVER_ERROR_CODE, message);
    }

    public IikoBizRequestProcessException(@NotNull Throwable cause) {
        super(String.valueOf(cause.getMessage()), cause);
        this.code = SERVER_ERROR_CODE;
        this.description = cause.getLocalizedMessage();
    }

    public IikoBizRequestProcessException(String message, @NotNull String code, @Nullable String description) {
        super(message);
        this.code = code;
        this.description = description;
    }

    @NotNull
    public String getCode() {
        return code;
    }

    @Nullable
    public String getDescription() {
        return description;
    }
}
