/*
 * Collects the errors found while validating objects: each error is a description and optionally
 * the exception behind it.
 */
package resto.validate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ValidationInfo {

    void error(@NotNull String errorDescription, @Nullable Exception exception);

    default void error(@NotNull String errorDescription) {
        error(errorDescription, null);
    }

    boolean isError();

    /**
     * All errors as one text, one per line.
     */
    String getErrors();
}
