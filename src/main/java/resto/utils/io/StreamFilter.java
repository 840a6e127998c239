/*
 * Rewrites the bytes passing through a filtered stream: each call gets the next bytes and gives
 * the bytes to pass on instead (possibly fewer, more or none, when it holds some back).
 */
package resto.utils.io;

import org.jetbrains.annotations.NotNull;

public interface StreamFilter {

    @NotNull
    byte[] filter(@NotNull byte[] input);
}
