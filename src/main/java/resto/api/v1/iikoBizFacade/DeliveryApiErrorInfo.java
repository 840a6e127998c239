/*
 * JSON error body of the cloud service v1 API for a request the delivery handlers refused: the
 * error code and description, the HTTP status as text and the message.
 */
package resto.api.v1.iikoBizFacade;

import org.jetbrains.annotations.Nullable;

public class DeliveryApiErrorInfo {
    @Nullable
    private final String code;
    @Nullable
    private final String description;
    @Nullable
    private final String httpStatusCode;
    @Nullable
    private final String message;

    public DeliveryApiErrorInfo(@Nullable String code, @Nullable String description,
                                @Nullable String httpStatusCode, @Nullable String message) {
        this.code = code;
        this.description = description;
        this.httpStatusCode = httpStatusCode;
        this.message = message;
    }
}
