/*
 * Throws a DisplayableException carrying the collected errors when the given ValidationInfo
 * reports an error, otherwise returns.
 */
package resto.validate;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;

public class ValidationInfoUtils {
    public static void assertNoErrors(@NotNull ValidationInfo info) {
        if (info.isError())
            throw new DisplayableException(info.getErrors());
    }
}
