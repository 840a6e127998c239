/*
 * JSON error body of the cloud service v1 API for an unexpected server error: the exception's
 * class name, its message and the stack trace.
 */
package resto.api.v1.iikoBizFacade;

import org.jetbrains.annotations.Nullable;

public class ApiErrorInfo {
    @Nullable
    private final String exceptionType;
    @Nullable
    private final String message;
    @Nullable
    private final String stackTrace;

    public ApiErrorInfo(@Nullable String exceptionType, @Nullable String message, @Nullable String stackTrace) {
        this.exceptionType = exceptionType;
        this.message = message;
        this.stackTrace = stackTrace;
    }
}
