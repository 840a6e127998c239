/*
 * A REST API call failed with errors that concern parts of the request (each a RestApiError with
 * its XPath); the errors go to the client one by one.
 */
package resto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.protocol.RestApiError;

public class RestApiException extends RestoException {
    private static final String FORMAT_STRING = "REST API call failed with %d errors: %s";

    @NotNull
    private final List<RestApiError> errors;

    public RestApiException(@NotNull Collection<RestApiError> errors) {
        super(Err.class, null, ErrorGroup.BACK, null, FORMAT_STRING, FORMAT_STRING, errors.size(), errors);
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    @NotNull
    public List<RestApiError> getErrors() {
        return errors;
    }
}
