/*
 * A stable error code attached to an exception, with the error group the code falls into.
 */
package resto;

import org.jetbrains.annotations.NotNull;

public interface ErrorCode {

    @NotNull
    String getErrorCode();

    @NotNull
    ErrorGroup getErrorGroup();
}
