/*
 * Carries the outcome of a REST call: an optional root error, a collection of detailed errors and
 * a collection of warnings. The static builders cover three cases. The first holds only warnings
 * and has no root error. The second takes a RestApiException, whose own getErrors list becomes the
 * detailed errors. The third takes any other Throwable and has an empty error list. toString
 * renders all three for logging.
 */
package resto.protocol;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestApiException;
import resto.db.ConstructorWithoutArgs;

public class RestApiCallErrorsContainer {

    @Nullable
    private final RestApiError rootError;
    @NotNull
    private final Collection<RestApiError> errors;
    @NotNull
    private final Collection<RestApiError> warnings;

    @ConstructorWithoutArgs
    protected RestApiCallErrorsContainer() {
        this.rootError = null;
        this.errors = null;
        this.warnings = null;
    }

    public RestApiCallErrorsContainer(@Nullable RestApiError rootError, @NotNull Collection<RestApiError> errors, @NotNull Collection<RestApiError> warnings) {
        this.rootError = rootError;
        this.errors = errors;
        this.warnings = warnings;
    }

    public static RestApiCallErrorsContainer buildWarnings(@NotNull Collection<RestApiError> warnings) {
        return new RestApiCallErrorsContainer(null, Collections.emptyList(), warnings);
    }

    /**
     * Java picks this overload over the Throwable one only when the static type of cause is
     * RestApiException. An exception held in a Throwable variable goes to the other overload and
     * loses its detailed errors.
     */
    public static RestApiCallErrorsContainer buildError(@NotNull Collection<RestApiError> warnings, @NotNull RestApiException cause) {
        return new RestApiCallErrorsContainer(RestApiError.from(cause), cause.getErrors(), warnings);
    }

    public static RestApiCallErrorsContainer buildError(@NotNull Collection<RestApiError> warnings, @NotNull Throwable cause) {
        return new RestApiCallErrorsContainer(RestApiError.from(cause), Collections.emptyList(), warnings);
    }

    @Nullable
    public RestApiError getRootError() {
        return rootError;
    }

    @NotNull
    public Collection<RestApiError> getErrors() {
        return errors;
    }

    @NotNull
    public Collection<RestApiError> getWarnings() {
        return warnings;
    }

    /**
     * Replaces the contents rather than the reference, so the collection given at construction
     * must accept clear and addAll.
     */
    public void setWarnings(@NotNull Collection<RestApiError> warnings) {
        this.warnings.clear();
        this.warnings.addAll(warnings);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (rootError != null) {
            // Newlines inside the root error become spaces so that it stays on the first line of
            // the output.
            sb.append(rootError.toString().replaceAll("\n", " "));
        }
        if (!errors.isEmpty()) {
            String errorsToStr = errors.stream().map(Object::toString).collect(Collectors.joining(System.lineSeparator()));
            // Each section begins with a line break and a counted header: two errors a and b
            // append a break, then errors (2):, a break, then a and b joined by the platform line
            // separator.
            sb.append(String.format("%nerrors (%d):%n%s", errors.size(), errorsToStr));
        }
        if (!warnings.isEmpty()) {
            String warningsToStr = warnings.stream().map(Object::toString).collect(Collectors.joining(System.lineSeparator()));
            sb.append(String.format("%nwarnings (%d):%n%s", warnings.size(), warningsToStr));
        }
        return sb.toString();
    }
}
