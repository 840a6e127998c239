/*
 * An entity with a code that users and imports refer to it by.
 */
package resto.utils;

import org.jetbrains.annotations.Nullable;

public interface WithCode {

    @Nullable
    String getCode();
}
