/*
 * Wraps a SimpleValidationInfo in an exception whose message is the info's rendered error text,
 * taken once at construction, while the info itself stays reachable.
 */
package resto.validate;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public class ValidationException extends RestoException {
    @NotNull
    private final SimpleValidationInfo info;

    public ValidationException(@NotNull SimpleValidationInfo validationInfo) {
        super(validationInfo.getErrors());
        info = validationInfo;
    }

    @NotNull
    public SimpleValidationInfo getInfo() {
        return info;
    }
}
