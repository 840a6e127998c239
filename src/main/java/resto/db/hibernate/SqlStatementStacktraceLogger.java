/*
 * Hibernate SQL statement logger that sends each statement to the org.hibernate.SQL logger at
 * debug, adds its call stack at trace, and also prints it to stdout when that flag is set.
 */
package resto.db.hibernate;

import org.hibernate.engine.jdbc.internal.Formatter;
import org.hibernate.engine.jdbc.spi.SqlStatementLogger;

import resto.utils.log4j.RestoLogger;

public class SqlStatementStacktraceLogger extends SqlStatementLogger {

    private static final RestoLogger LOG = RestoLogger.getLogger("org.hibernate.SQL");

    SqlStatementStacktraceLogger(SqlStatementLogger parent) {
        // Only the stdout flag is taken from the parent logger, and formatting is always
        // requested.
        super(parent.isLogToStdout(), true);
    }

    @Override
    public void logStatement(String statement, Formatter formatter) {
        // Formatting runs only when some output can use it. The trace exception then hashes the
        // formatted text, not the raw SQL.
        if (LOG.isDebugEnabled() || LOG.isTraceEnabled() || isLogToStdout()) {
            statement = formatter.format(statement);
        }
        LOG.debug(statement);
        // стэк под trace
        if (LOG.isTraceEnabled())
            LOG.trace.stacktrace(new SqlStatementStacktraceException(statement));
        if (isLogToStdout()) {
            System.out.println("Hibernate: " + statement);
        }
    }
}
