/*
 * Carries an unexpected exception out of a cloud service v1 API handler, so that
 * IikoBizExceptionMappers answers it with a JSON error body made from the cause.
 */
package resto.api.v1.exception;

import org.jetbrains.annotations.NotNull;

public class IikoBizWrappingException extends RuntimeException {

    public IikoBizWrappingException(@NotNull Throwable cause) {
        super(cause);
    }
}
