/*
 * Result of one check of a class model change: valid, or an error with its message.
 */
package resto.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the outcome of a check as a nullable message: null means valid, and any message means an
 * error.
 */
public final class ValidationInfo {

    /**
     * One shared valid result; valid() returns this same instance every time, which works because
     * the only field is final.
     */
    private static final ValidationInfo VALID = new ValidationInfo(null);

    @Nullable
    private final String message;

    private ValidationInfo(@Nullable String message) {
        this.message = message;
    }

    @NotNull
    public static ValidationInfo valid() {
        return VALID;
    }

    @NotNull
    public static ValidationInfo error(@NotNull String message) {
        return new ValidationInfo(message);
    }

    public boolean isValid() {
        return message == null;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return isValid() ? "valid" : message;
    }
}
