/*
 * Result of an iikoCard5 settings request: the response body, an error flag and the error text,
 * exposed through plain getters.
 */
package resto.iikonet.iikoCard5Settings;

import org.jetbrains.annotations.NotNull;

public class IikoCard5SettingsResponse {
    private final String responseBody;
    private final Boolean isError;
    private final String errorText;

    public IikoCard5SettingsResponse(@NotNull String responseBody, Boolean isError, String errorText) {
        this.responseBody = responseBody;
        this.isError = isError;
        this.errorText = errorText;
    }

    /**
     * Unboxes the Boolean field, so a response built with a null flag throws NullPointerException
     * here.
     */
    public boolean isError() {
        return isError;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
