/*
 * The server found itself without enough free memory to go on (a check of its own, before the JVM
 * runs out).
 */
package resto.utils;

import org.jetbrains.annotations.NotNull;

public class RestoOutOfMemoryError extends Error {

    public RestoOutOfMemoryError(@NotNull String message) {
        super(message);
    }
}
