/*
 * Exception that carries the current call stack for trace logging of SQL. Its message is the query
 * prefixed with a comment holding an eight-hex-digit hash of the text.
 */
package resto.db.hibernate;

import org.jetbrains.annotations.NotNull;

import resto.Err;
import resto.ErrorGroup;
import resto.RestoException;

/**
 * Исключение для логгирования стэка исполняемого SQL на уровне trace.
 * <p>
 * Сообщение содержит хеш SQL-запроса и его текст.
 */
public class SqlStatementStacktraceException extends RestoException {

    public SqlStatementStacktraceException(@NotNull String sql) {
        super(Err.class, null, ErrorGroup.DETAIL,
                null, "/* %s */ %s", "/* %s */ %s", formatSqlHashCode(sql), sql);
    }

    public static String formatSqlHashCode(@NotNull String sql) {
        // Formats String.hashCode as lowercase hex padded to eight digits. Negative hashes print
        // in two's-complement form, so -1 gives ffffffff.
        return String.format("%08x", sql.hashCode());
    }
}
