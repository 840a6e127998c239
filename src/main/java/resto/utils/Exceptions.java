/*
 * Builds the standard IllegalArgumentException/IllegalStateException with a printf-style message
 * (taken as is when no arguments are given), for the caller to throw.
 */
package resto.utils;

import java.util.Arrays;
import java.util.IllegalFormatException;

import org.intellij.lang.annotations.PrintFormat;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every message-taking factory routes its text through the private format helper, so a bad pattern
 * never throws while the exception is being built; the methods only create the exception and leave
 * throwing to the caller, as in throw Exceptions.illegalState("...").
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * Pure means no side effects, so the IDE can warn when the returned exception is built but
     * never thrown.
     */
    @Contract(pure = true)
    @NotNull
    public static IllegalArgumentException illegalArgument() {
        return new IllegalArgumentException();
    }

    @Contract(pure = true)
    @NotNull
    public static IllegalArgumentException illegalArgument(@NonNls @NotNull @PrintFormat String format,
                                                           @Nullable Object... args) {
        return new IllegalArgumentException(format(format, args));
    }

    @Contract(pure = true)
    @NotNull
    public static IllegalArgumentException illegalArgument(@Nullable Throwable cause,
                                                           @NonNls @NotNull @PrintFormat String format,
                                                           @Nullable Object... args) {
        // The cause is attached to the formatted message exactly as in the two-argument overload.
        return new IllegalArgumentException(format(format, args), cause);
    }

    @Contract(pure = true)
    @NotNull
    public static IllegalStateException illegalState() {
        return new IllegalStateException();
    }

    @Contract(pure = true)
    @NotNull
    public static IllegalStateException illegalState(@NonNls @NotNull @PrintFormat String format,
                                                     @Nullable Object... args) {
        return new IllegalStateException(format(format, args));
    }

    @NotNull
    private static String format(@NotNull String format, @Nullable Object... args) {
        // Skipping String.format here lets a message with a literal percent sign, such as "100%",
        // pass unchanged.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // A mismatch such as "%d" with the argument "x" yields "%d [x]", keeping the raw
            // pattern and every argument.
            return format + " " + Arrays.deepToString(args);
        }
    }
}
