/*
 * Restoration error for a duplicate number, built from a format string and its arguments.
 */
package resto.back.store.dao;

import org.intellij.lang.annotations.PrintFormat;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.Err;
import resto.RestoException;

public class DuplicateNumException extends RestoException {

    public DuplicateNumException(
            @NotNull @NonNls @PrintFormat String stringFormat,
            @Nullable @NonNls Object... args) {
        // The same format string fills two message slots of RestoException.
        super(Err.class, null, null, null, stringFormat, stringFormat, args);
    }
}
