/*
 * Defines a callback that receives a JDBC Statement so that a query can attach settings such as a
 * timeout; QueryBuilder.with stores these callbacks and passes them after the bound values.
 */
package resto.db;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import resto.utils.log4j.RestoLogger;

public interface StatementProcessor {

    RestoLogger LOG = RestoLogger.getLogger(StatementProcessor.class);

    void accept(@NotNull Statement stmt) throws SQLException;

    static StatementProcessor setQueryTimeout(int timeoutSec) {
        return new StatementProcessor() {
            @Override
            public void accept(@NotNull Statement stmt) throws SQLException {
                trace(stmt, this::toString);
                stmt.setQueryTimeout(timeoutSec);
            }

            @Override
            public String toString() {
                return String.format("%s.setQueryTimeout(%d)", StatementProcessor.class.getSimpleName(), timeoutSec);
            }
        };
    }

    /**
     * The message supplier runs only when trace logging is on, so the string is never built
     * otherwise.
     */
    static void trace(@NotNull Statement statement, Supplier<String> message) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(message.get() + ": " + statement);
        }
    }
}
