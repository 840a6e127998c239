/*
 * Collects validation errors as description and exception pairs in the order they are reported. It
 * renders them either as one line-separated text, with a short stack trace after each description
 * that carries an exception, or as a plain list of descriptions. Errors come in through error or
 * tryAddErrors. setErrorsHeader only has an effect once at least one error exists, and it puts the
 * header first rather than last.
 */
package resto.validate;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.javatuples.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;

public class SimpleValidationInfo implements ValidationInfo {
    private List<Pair<String, Exception>> errors;

    public SimpleValidationInfo() {
        errors = Lists.newArrayList();
    }

    @Override
    public void error(@NotNull String errorDescription, @Nullable Exception exception) {
        errors.add(Pair.with(errorDescription, exception));
    }

    @Override
    public boolean isError() {
        return !errors.isEmpty();
    }

    /**
     * An empty list records nothing, so a header never appears without errors under it; otherwise
     * the header, if given, goes before the listed errors.
     */
    public void tryAddErrors(@NotNull Collection<String> errorList, @Nullable String header) {
        if (errorList.isEmpty()) return;
        if (header != null) {
            error(header, null);
        }
        for (String error : errorList) {
            error(error, null);
        }
    }

    public void setErrorsHeader(String header) {
        if (!isError()) return;
        // Index 0 places the header ahead of errors already recorded; calling this twice leaves
        // the later header first.
        errors.add(0, Pair.with(header, (Exception) null));
    }

    @Override
    public String getErrors() {
        return errors.stream()
                .map(pair -> {
                    String errorDescription = pair.getValue0();
                    Exception exception = pair.getValue1();
                    // The service locator is only consulted for pairs that hold an exception, so
                    // an info with description-only errors renders without touching the
                    // ValidationProvider.
                    return exception == null
                            ? errorDescription
                            : String.format("%s%n%s", errorDescription,
                            RestoException.formatStackTraceShort(exception,
                                    RestoServiceLocator.get(ValidationProvider.class).getValidatableExecutorMethod()));
                })
                .collect(Collectors.joining(System.lineSeparator()));
    }

    @NotNull
    public List<String> getErrorsList() {
        // Exceptions are dropped here, and any header added by setErrorsHeader or tryAddErrors
        // appears as an ordinary entry.
        return errors.stream()
                .map(Pair::getValue0)
                .collect(Collectors.toList());
    }
}
