/*
 * A value that must be set is null.
 */
package resto.utils;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

public class NullValueException extends RestoException {

    public NullValueException(@NotNull String message) {
        super(message);
    }
}
