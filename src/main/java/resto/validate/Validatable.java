/*
 * An object with its own validation checks, run by the Validator after the field checks; it
 * reports what it finds into the given ValidationInfo.
 */
package resto.validate;

import org.jetbrains.annotations.NotNull;

public interface Validatable {

    void validate(@NotNull ValidationInfo info);
}
