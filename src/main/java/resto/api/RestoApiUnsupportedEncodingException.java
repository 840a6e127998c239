/*
 * Exception that carries an unsupported encoding name into its message, e.g. 'Unsupported
 * encoding: xyz'.
 */
package resto.api;

import org.jetbrains.annotations.NotNull;

import resto.Err;
import resto.ErrorGroup;
import resto.RestoException;

/**
 * Ошибка неподдерживаемой кодировки.
 */
public class RestoApiUnsupportedEncodingException extends RestoException {
    private static final String FORMAT_STRING = "Unsupported encoding: %s";

    public RestoApiUnsupportedEncodingException(@NotNull String unsupportedEncoding) {
        // The same format string fills both message positions, with the encoding name as the only
        // argument.
        super(Err.class, null, ErrorGroup.ERROR, null, FORMAT_STRING, FORMAT_STRING,
                new Object[]{unsupportedEncoding});
    }
}
