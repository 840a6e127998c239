/*
 * JSON error body of the cloud service v1 API for an error without a more specific type (such as
 * the API being disabled): a message and a description.
 */
package resto.api.v1.iikoBizFacade;

import org.jetbrains.annotations.Nullable;

public class UnknownApiErrorInfo {
    @Nullable
    private final String message;
    @Nullable
    private final String description;

    public UnknownApiErrorInfo(@Nullable String message, @Nullable String description) {
        this.message = message;
        this.description = description;
    }
}
