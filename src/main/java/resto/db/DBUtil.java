/*
 * Static JDBC helpers that let the rest of the program run the same logic against PostgreSQL or MS
 * SQL Server. Almost every dialect-dependent helper calls isPostgreSQL, which reads the driver
 * name from connection metadata on each call, and then returns a SQL fragment or runs
 * dialect-specific DDL. Statement helpers bind arguments through setArg and convert results back
 * through convertFromJDBC. On failure they build a readable SQL text with substituteArgs for the
 * exception message. On PostgreSQL with auto-commit off, the write helpers wrap each statement in
 * a savepoint so a failed statement does not leave the whole transaction unusable. The runner
 * methods open a connection from a ConnectionCreator, set the auto-commit mode for the task, and
 * restore that mode before closing the connection.
 */
package resto.db;

import static resto.RestoException.rethrow;
import static resto.RestoException.wrap;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.SQLServerDialect;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.jdbc.JdbcPkColumnMetaData;
import resto.db.jdbc.JdbcTableMetadata;
import resto.db.upgrade.DdlInfo;
import resto.db.upgrade.IndexDescription;
import resto.db.upgrade.IndexesHelper;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.RestoLogger;

/**
 * Утилиты для работы с бд
 */
@NonNls
public final class DBUtil {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Matches every literal question mark. substituteArgs splits SQL on it to place arguments, so
     * a question mark inside a string literal or comment is also treated as a parameter marker.
     */
    private static final Pattern BIND_DELIMITER = Pattern.compile("\\?");

    /**
     * Compiled with Pattern.LITERAL, so it matches only the dot character, not any character.
     * newIndexName uses it to turn each dot in a column path into an underscore.
     */
    private static final Pattern INDEX_NAME_SANITIZER = Pattern.compile(".", Pattern.LITERAL);

    /**
     * Schema names are stored in lowercase and compared after toSafeCase, so SYS or
     * Information_Schema are filtered out by getExistingUserTables as well.
     */
    private static final Set<String> IGNORED_SCHEMAS_LOWERCASED = Collections.unmodifiableSet(
        Sets.newHashSet("sys", "pg_catalog", "pg_toast", "information_schema"));

    /**
     * Upper bound on how many getNextException results addSqlNextExceptionsAsSuppressed attaches
     * to one SQLException.
     */
    public static final int MAX_SUPPRESSED_EXCEPTION_COUNT = 10;

    public static final String GUID_TYPE = "resto.db.hibernate.type.GuidType";
    public static final String REFERENCE_ENTITY_TYPE = "resto.db.hibernate.type.ReferenceEntityType";

    /**
     * Генератор случайных суффиксов имён первичных ключей
     */
    private final static Random PK_RANDOM = new Random();

    /**
     * Holds only static members, so no instances are created.
     */
    private DBUtil() {
    }

    /**
     * Commits only when the connection is in manual-commit mode. JDBC throws on commit() under
     * auto-commit, so callers can use this whatever the mode is. A failure is rethrown as
     * RestoException.
     */
    public static void commit(Connection conn) {
        try {
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (SQLException e) {
            throw wrap(e).format("Error committing transaction");
        }
    }

    /**
     * Same guard as commit: under auto-commit there is no open transaction and JDBC rollback()
     * would throw, so the call is skipped.
     */
    public static void rollback(Connection conn) {
        try {
            if (!conn.getAutoCommit()) {
                conn.rollback();
            }
        } catch (SQLException e) {
            throw wrap(e).format("Error rolling back transaction");
        }
    }

    /**
     * Returns a savepoint only for PostgreSQL with auto-commit off, because savepoints exist only
     * inside a transaction. For MS SQL or auto-commit the result is null, and callers then skip
     * the rollback-to-savepoint handling. The caller must release the savepoint or roll back to
     * it, as prepareAndExecute and handleAndRethrowSqlException do.
     */
    @Nullable
    public static Savepoint createSavepointIfNeeded(@NotNull Connection connection) throws SQLException {
        @Nullable Savepoint savepoint = null;
        if (isPostgreSQL(connection) && !connection.getAutoCommit()) {
            savepoint = connection.setSavepoint();
        }
        return savepoint;
    }

    /**
     * Never returns normally: it always throws. The RestoException return type only lets callers
     * write throw handleAndRethrowSqlException(...) so the compiler sees the branch end.
     * Next-exceptions are attached as suppressed first, so the driver's detail messages travel
     * with the thrown exception.
     */
    public static RestoException handleAndRethrowSqlException(@NotNull Throwable e,
                                                              @NotNull Connection connection,
                                                              @Nullable Savepoint savepoint,
                                                              @NotNull String message,
                                                              @NotNull String fullSQL) {
        addSqlNextExceptionsAsSuppressed(e);

        // With a savepoint, the transaction is rolled back to it before rethrowing. After an
        // error, PostgreSQL rejects every later statement in the transaction until such a
        // rollback, so this keeps the caller's transaction usable. A failure of the rollback or
        // the release is attached as suppressed instead of replacing the original error.
        if (savepoint != null) {
            RestoException restoException = wrap(e)
                .format("%s, rolling back to savepoint:%n%s", message, fullSQL);

            try {
                connection.rollback(savepoint);
            } catch (SQLException e1) {
                restoException.addSuppressed(e1);
            }

            // Released after the rollback so the savepoint does not stay in the transaction. The
            // message already says the rollback happened, even if the attempt itself failed.
            try {
                connection.releaseSavepoint(savepoint);
            } catch (SQLException e2) {
                restoException.addSuppressed(e2);
            }

            throw restoException;
        } else {
            throw wrap(e).format("%s:%n%s", message, fullSQL);
        }
    }

    /**
     * Добавляет результаты SQLException.getNextException() в качестве suppressed к каждому SQLException
     * в цепочке причин указанного исключения.
     */
    public static void addSqlNextExceptionsAsSuppressed(@NotNull Throwable e) {
        // Identity-based set of the next-exceptions already visited. An exception reached from two
        // chains, or a chain that loops back, is processed once, and the loops cannot run forever.
        Set<Throwable> allCauses = new IdentityHashSet<>();
        Throwable cause = e;

        // Walks the getCause chain. The walk stops at the end of the chain or at a throwable
        // already collected from a next-exception chain, because that throwable has already been
        // handled through an outer exception.
        while (cause != null && !allCauses.contains(cause)) {
            Set<Throwable> nextCauses = new LinkedHashSet<>();

            if (cause instanceof SQLException) {
                SQLException firstSqlException = (SQLException) cause;
                SQLException nextCause = firstSqlException.getNextException();
                Throwable getCause = firstSqlException.getCause();

                // Follows getNextException from the current SQLException. getCause holds the cause
                // of the previous link; an entry equal to it is not attached, because it is
                // already visible through the cause chain.
                while (nextCause != null && !allCauses.contains(nextCause)) {
                    allCauses.add(nextCause);

                    if (nextCause != getCause) { //Пропускаем исключение, уже являющееся причиной предыдущего
                        nextCauses.add(nextCause);
                    }

                    getCause = nextCause.getCause();
                    nextCause = nextCause.getNextException();
                }

                // The total is taken before trimming, so the log can report both numbers. Example:
                // 15 next-exceptions, 2 of them already suppressed and both within the first 10,
                // leave 8 in nextCauses, and the log says adding 8 of 15.
                int nextCausesTotal = nextCauses.size();
                if (nextCausesTotal > MAX_SUPPRESSED_EXCEPTION_COUNT) {
                    nextCauses = new LinkedHashSet<>(new ArrayList<>(nextCauses)
                        .subList(0, MAX_SUPPRESSED_EXCEPTION_COUNT)); //ограничиваем количество добавляемых результатов
                }

                Set<Throwable> suppressedCauses = new LinkedHashSet<>(Arrays.asList(firstSqlException.getSuppressed()));

                //Удаляем возможные дубли - объекты, которые уже добавлены в качестве suppressed:
                nextCauses.removeAll(suppressedCauses);

                if (nextCausesTotal > 0) {
                    LOG.debug.format("Adding %d of %d SQLException.getNextException() results as suppressed of %s", nextCauses.size(), nextCausesTotal, firstSqlException);
                }

                // Added in chain order, since LinkedHashSet keeps insertion order, so the
                // suppressed entries read in the order the driver reported them.
                nextCauses.stream().forEachOrdered(firstSqlException::addSuppressed);
            }

            // Moves to the next cause even for non-SQL throwables, so an SQLException wrapped deep
            // inside another exception is still handled.
            cause = cause.getCause();
        }
    }

    /**
     * Определяет по имени JDBC-драйвера, используется ли PostgreSQL (иначе MS SQL).
     * Для прочих драйверов бросает исключение.
     */
    public static boolean isPostgreSQL(@NotNull Connection connection) {
        // Decides by the lowercased driver name, queried from metadata on every call. Nothing is
        // cached, so each dialect helper below repeats this metadata call. A driver other than the
        // PostgreSQL or MS SQL one is rejected with an exception instead of getting a default.
        try {
            String driverName = connection.getMetaData().getDriverName().toLowerCase(Locale.ROOT);

            if (driverName.contains("postgresql")) {
                return true;
            } else if (driverName.contains("ms sql")) {
                return false;
            } else {
                // The message reads the driver name again without lowercasing, so it is shown as
                // the driver reports it, together with the driver version.
                throw RestoException
                    .format("Unsupported JDBC driver: '%s' (version '%s')", connection.getMetaData().getDriverName(), connection.getMetaData().getDriverVersion());
            }
        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * This and the following helpers return dialect-specific SQL text. The PostgreSQL and MS SQL
     * results must stay interchangeable, because callers paste either one into the same statement.
     */
    public static String getGuidTypeName(Connection connection) {
        return isPostgreSQL(connection) ? "uuid" : "uniqueidentifier";
    }

    /**
     * uuid_generate_v4() comes from the PostgreSQL uuid-ossp extension, so SQL generated with it
     * needs that extension installed in the database.
     */
    public static String getGuidNewIdFunction(Connection connection) {
        return isPostgreSQL(connection) ? "uuid_generate_v4()" : "newid()";
    }

    public static String getGetDateFunction(Connection connection) {
        return isPostgreSQL(connection) ? "now()" : "getdate()";
    }

    /**
     * MS SQL stores flags as tinyint. getBooleanValue and setArg use 1 and 0 for it, so these
     * three helpers must change together.
     */
    public static String getBooleanTypeName(Connection connection) {
        return isPostgreSQL(connection) ? "boolean" : "tinyint";
    }

    /**
     * Returns a SQL literal, not a bound value: true or false on PostgreSQL, and 1 or 0 on MS SQL
     * to match the tinyint column type.
     */
    public static String getBooleanValue(Connection connection, boolean value) {
        if (isPostgreSQL(connection)) {
            return value ? "true" : "false";
        } else {
            return value ? "1" : "0";
        }
    }

    public static String getDateTimeTypeName(Connection connection) {
        return isPostgreSQL(connection) ? "timestamp without time zone" : "datetime";
    }

    /**
     * Выражение добавления временного интервала к дате
     * @param dateExpression - выражение, возвращающее дату
     * @param countExpression - выражение, возвращающее количество добавляемых единиц времени
     * @param fieldName - наименование единицы времени (например, "year", "month")
     */
    public static String getDateTimeAddClause(@NotNull Connection connection,
                                              @Language("SQL") @NotNull String dateExpression,
                                              @Language("SQL") @NotNull String countExpression,
                                              @Language("SQL") @NotNull String fieldName) {
        // The argument order differs per dialect. Example with date d, count 3 and field month:
        // PostgreSQL gets d + CAST(3 || ' month' AS INTERVAL), where the count is concatenated
        // into an interval string. MS SQL gets DATEADD(month, 3, d). fieldName is inserted
        // unquoted, so it must be a unit name both dialects accept.
        return isPostgreSQL(connection) ?
            String.format("%s + CAST(%s || ' %s' AS INTERVAL)", dateExpression, countExpression, fieldName) :
            String.format("DATEADD(%s, %s, %s)", fieldName, countExpression, dateExpression);
    }

    /**
     * Возвращает выражение, вычисляющее дату начала года на основе значения идентифицирующего его поля
     */
    public static String getDateTimeFromYearClause(@NotNull Connection connection,
                                                   @Language("SQL") @NotNull String yearColumn) {
        // PostgreSQL parses the year text with the YYYY mask into a timestamp at the start of that
        // year. MS SQL builds text made of the year followed by -01-01 00:00:00 and leaves the
        // conversion to datetime to the surrounding expression.
        return isPostgreSQL(connection) ?
            String.format("to_timestamp(CAST(%s AS VARCHAR(10)), 'YYYY')", yearColumn) :
            String.format("CAST(%s AS VARCHAR(10)) +'-01-01 00:00:00'", yearColumn);
    }

    /**
     * Возвращает выражение, значение месяца из даты
     */
    public static String getMonthFromDateTimeClause(@NotNull Connection connection, @Language("SQL") @NotNull String dateTimeColumn) {
        return isPostgreSQL(connection) ?
            String.format("extract(MONTH from %s)", dateTimeColumn) :
            String.format("MONTH(%s)", dateTimeColumn);
    }

    /**
     * PostgreSQL-only expression that rounds a timestamp's milliseconds to values MS SQL datetime
     * can hold. EXTRACT(MILLISECONDS) includes the whole seconds, so date_trunc keeps the minute
     * and the seconds are rebuilt. The tens are kept, and the last digit is replaced from the
     * 1-based array, indexed by that digit plus one. Example: 12125 ms gives 12120 + ARRAY[6] = 7,
     * which is 12.127 s. 12129 ms gives ARRAY[10] = 10 and carries to 12.130 s. 12121 ms gives
     * 12.120 s.
     */
    public static String getTruncateDateAsMssqlClause(@NotNull String columnName) {
        //Округляет миллисекунды до шага MS SQL datetime (0, 3, 7 в последнем разряде)
        return String.format(
            "date_trunc('minute', %1$s) + make_interval(secs := 0.001 * (                                          \n"
                + "      DIV(EXTRACT(MILLISECONDS FROM %1$s)::integer, 10) * 10                                          \n"
                + "    + (ARRAY[0, 0, 3, 3, 3, 7, 7, 7, 7, 10])[MOD(EXTRACT(MILLISECONDS FROM %1$s)::integer, 10) + 1])) \n",
                    columnName);
    }

    /**
     * Вместо него нужно использовать {@link #getDateTimeTypeName(Connection)} и
     * {@link #getTimestampAsDateTimeSelectClause(Connection, String)}.
     */
    @Deprecated
    public static String getTimestampTypeName(Connection connection) {
        return isPostgreSQL(connection) ? "timestamp with time zone" : "datetimeoffset";
    }

    /**
     * Converts a timestamp-with-offset column to a local datetime for reading. PostgreSQL's cast
     * to timestamp without time zone uses the session time zone. MS SQL first switches the offset
     * to the server's current offset, taken from SYSDATETIMEOFFSET, and then drops the offset by
     * casting to datetime.
     */
    public static String getTimestampAsDateTimeSelectClause(Connection connection, String columnName) {
        return isPostgreSQL(connection)
            ?
                String.format("%s::timestamp without time zone", columnName)
            : String.format("CAST(SWITCHOFFSET(%s, DATEPART(tz, SYSDATETIMEOFFSET())) AS datetime)", columnName);
    }

    /**
     * Maps a column value to an integer in 1..cap when cap is positive. On PostgreSQL, the last 12
     * characters of the text form, with hyphens removed, are read as hexadecimal bits and cast to
     * bigint. MS SQL converts the value through a 4-byte varbinary to int. %% in the format emits
     * the SQL modulo sign, and ABS makes the value non-negative before the modulo. Example: a
     * value of 17 with cap 5 gives 17 % 5 = 2, plus 1, which is 3.
     */
    public static String getColumnToPositiveNumberSelectClause(Connection connection, String columnName, int cap) {
        //Выражение, отображающее значение колонки в число от 1 до cap
        return isPostgreSQL(connection)
            ? String.format("(ABS(('x' || TRANSLATE(RIGHT(%s::text, 12), '-', ''))::BIT(63)::BIGINT) %% %s) + 1", columnName, cap)
            : String.format("(ABS(CONVERT(INT, CONVERT(VARBINARY(4), %s, 1))) %% %s) + 1", columnName, cap);
    }

    /**
     * Pairs with getLimitClauseOrEmpty: a query template includes both, and for each dialect
     * exactly one of them is empty. Example with limit 10: MS SQL gets TOP 10 after SELECT and
     * nothing at the end, while PostgreSQL gets LIMIT 10 at the end.
     */
    public static String getTopClauseOrEmpty(Connection connection, int limit) {
        return isPostgreSQL(connection)
            ? ""
            : String.format("TOP %d", limit);
    }

    /**
     * Counterpart of getTopClauseOrEmpty, meant for the end of the query.
     */
    public static String getLimitClauseOrEmpty(Connection connection, int limit) {
        return isPostgreSQL(connection)
            ? String.format("LIMIT %d", limit)
            : "";
    }

    /**
     * Both return the current time with offset information, matching the deprecated
     * timestamp-with-offset column types.
     */
    public static String getTimestampNowFunction(Connection connection) {
        return isPostgreSQL(connection)
            ?
                "CURRENT_TIMESTAMP"
            : "SYSDATETIMEOFFSET()";
    }

    /**
     * Возвращает название символьного типа nvarchar(255) для MSSQL или varchar(255) для PostgreSQL.
     */
    public static String getCharTypeName(Connection connection) {
        return isPostgreSQL(connection) ? "varchar(255)" : "nvarchar(255)";
    }

    /**
     * Возвращает название указанного символьного типа:
     * varchar(length) для PostgreSQL, nvarchar(length) для MSSQL
     * @param length длина
     */
    public static String getCharTypeName(Connection connection, int length) {
        // Example: length 50 gives varchar(50) on PostgreSQL and nvarchar(50) on MS SQL. The
        // length is not checked.
        return isPostgreSQL(connection) ? String.format("varchar(%d)", length) : String.format("nvarchar(%d)", length);
    }

    /**
     * The two functions are not exact equivalents: MS SQL LEN ignores trailing spaces, while
     * PostgreSQL char_length counts them for varchar values.
     */
    public static String getCharLengthFunctionName(Connection connection) {
        return isPostgreSQL(connection) ? "char_length" : "LEN";
    }

    public static String getTextTypeName(Connection connection) {
        return isPostgreSQL(connection) ? "text" : "ntext";
    }

    /**
     * Returns the client address of the current session as text of at most 255 characters. On
     * PostgreSQL, inet_client_addr gives NULL for a Unix-socket connection.
     */
    public static String getClientIpAsStringFunction(Connection connection) {
        return isPostgreSQL(connection)
            ? "host(inet_client_addr())::varchar(255)"
            : "CONVERT(varchar(255), CONNECTIONPROPERTY('client_net_address'))";
    }

    /**
     * Выполняет задачу в режиме автокоммита для указанного соединения, затем восстанавливает прежний режим.
     */
    public static void runInAutoCommitMode(@NotNull Connection connection,
                                           @NotNull ThrowableRunnable task) throws Exception {
        // Read before the switch so the finally block can restore the caller's mode even when the
        // task throws.
        boolean autoCommit = connection.getAutoCommit();
        try {
            // Per JDBC, changing the mode during an open transaction commits that transaction, so
            // work pending on this connection is committed before the task runs.
            connection.setAutoCommit(true);
            task.run();
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    /**
     * Unchecked variant: any exception from opening the connection, running the task or closing
     * goes through RestoException.rethrow, so callers need no throws clause.
     */
    public static void runInAutoCommitModeUnchecked(@NotNull ConnectionCreator connectionCreator,
                                                    @NotNull ThrowableRunnableWithConnection task) {
        try {
            runInAutoCommitMode(connectionCreator, task);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    public static void runInAutoCommitMode(@NotNull ConnectionCreator connectionCreator,
                                           @NotNull ThrowableRunnableWithConnection task) throws Exception {
        // The connection is created and owned here. try-with-resources closes it after the mode is
        // restored, so the task must not keep it beyond run.
        try (Connection connection = connectionCreator.create()) {
            boolean autoCommit = connection.getAutoCommit();
            try {
                connection.setAutoCommit(true);
                task.run(connection);
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        }
    }

    public static void runTransactedUnchecked(@NotNull ConnectionCreator connectionCreator,
                                              @NotNull ThrowableRunnableWithConnection task) {
        try {
            runTransacted(connectionCreator, task);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Runs the task as one transaction on a fresh connection. Manual commit is switched on, the
     * task runs, and the commit follows only if the task returned normally. The task gets the
     * connection but not its ownership; the connection is closed here after the original mode is
     * restored.
     */
    public static void runTransacted(@NotNull ConnectionCreator connectionCreator,
                                     @NotNull ThrowableRunnableWithConnection task) throws Exception {
        try (Connection connection = connectionCreator.create()) {
            boolean autoCommit = connection.getAutoCommit();
            try {
                connection.setAutoCommit(false);

                task.run(connection);

                // Checked again because the task may have switched the connection to auto-commit
                // itself, and then there is nothing left to commit.
                if (!connection.getAutoCommit()) {
                    commit(connection);
                }
            } catch (Throwable e) {
                rollback(connection);
                throw e;
            } finally {
                // Runs on success and on failure, before try-with-resources closes the connection.
                connection.setAutoCommit(autoCommit);
            }
        }
    }

    /**
     * Выполняет задачу на новом соединении, не меняя его режим автокоммита.
     * Проверяемые исключения оборачиваются в {@link RestoException}.
     *
     * @param <T> тип результата
     * @return результат задачи
     */
    public static <T> T callReadonlyUnchecked(@NotNull ConnectionCreator connectionCreator,
                                              @NotNull CallableWithConnection<T> task) {
        try {
            return callReadonly(connectionCreator, task);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Выполняет задачу на новом соединении, не меняя его режим автокоммита.
     *
     * @param <T> тип результата
     * @return результат задачи
     */
    public static <T> T callReadonly(@NotNull ConnectionCreator connectionCreator,
                                     @NotNull CallableWithConnection<T> task) throws Exception {
        // No mode change and no commit: the task sees the connection in whatever mode the creator
        // returns, and the connection is closed as soon as the result is produced.
        try (Connection connection = connectionCreator.create()) {
            return task.call(connection);
        }
    }

    /**
     * См. комментарий к {@link #runInAutoCommitMode(Connection, ThrowableRunnable)}
     */
    public static <T> T callInAutoCommitMode(@NotNull Connection connection,
                                             @NotNull Callable<T> task) throws Exception {
        // Same mode handling as runInAutoCommitMode(Connection, ThrowableRunnable), but returns
        // the task's value. The connection stays open and belongs to the caller.
        boolean autoCommit = connection.getAutoCommit();
        try {
            connection.setAutoCommit(true);
            return task.call();
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    /**
     * Unchecked wrapper over the ConnectionCreator overload of callInAutoCommitMode; every
     * exception goes through RestoException.rethrow.
     */
    public static <T> T callInAutoCommitModeUnchecked(@NotNull ConnectionCreator connectionCreator,
                                                      @NotNull CallableWithConnection<T> task) {
        try {
            return callInAutoCommitMode(connectionCreator, task);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    public static <T> T callInAutoCommitMode(@NotNull ConnectionCreator connectionCreator,
                                             @NotNull CallableWithConnection<T> task) throws Exception {
        // A fresh connection per call: switched to auto-commit for the task, then restored and
        // closed. The returned value must not depend on the connection staying open.
        try (Connection connection = connectionCreator.create()) {
            boolean autoCommit = connection.getAutoCommit();
            try {
                connection.setAutoCommit(true);
                return task.call(connection);
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        }
    }

    /**
     * @return (описание из JavaDoc statement.execute()) Returns {@code true} if the first result is a {@code ResultSet}
     * object; {@code false} if the first result is an update
     * count or there is no result
     */
    public static boolean prepareAndExecute(@NotNull Connection conn, @Language("SQL") @NotNull String sql, Object... args) {
        // Declared outside the try so the catch block can pass it to handleAndRethrowSqlException.
        // It stays null if creating it fails, and then the error is only wrapped.
        @Nullable Savepoint savepoint = null;
        try {
            savepoint = createSavepointIfNeeded(conn);

            // Binding happens inside the resource header. The statement is closed even when
            // setArgs throws, and that SQLException reaches the same catch.
            try (PreparedStatement stmt = setArgs(conn.prepareStatement(sql), args)) {
                boolean result = stmt.execute();

                // On success the savepoint is released so savepoints do not pile up in a long
                // transaction. On failure the catch rolls back to it instead.
                if (savepoint != null) {
                    conn.releaseSavepoint(savepoint);
                }

                return result;
            }
        } catch (SQLException e) {
            // The SQL with inlined arguments is built only on failure, for the exception message.
            String fullSQL = substituteArgs(sql, args);
            throw handleAndRethrowSqlException(e, conn, savepoint, "Cannot execute statement", fullSQL);
        }
    }

    /**
     * Выполняет {@code sql} с указанными аргументами {@code args} и возвращает
     * количество строк, модифицированных выполнением {@code sql}.
     *
     * @return (описание из JavaDoc statement.executeUpdate())
     * Returns either (1) the row count for SQL Data Manipulation Language (DML) statements
     * or (2) 0 for SQL statements that return nothing
     */
    public static int prepareAndExecuteUpdate(@NotNull Connection conn, @Language("SQL") @NotNull String sql, Object... args) {
        // Same savepoint handling as prepareAndExecute. Returns the count from executeUpdate, for
        // example 3 after an UPDATE that touched three rows.
        @Nullable Savepoint savepoint = null;

        try {
            savepoint = createSavepointIfNeeded(conn);

            try (PreparedStatement stmt = setArgs(conn.prepareStatement(sql), args)) {
                int result = stmt.executeUpdate();

                if (savepoint != null) {
                    conn.releaseSavepoint(savepoint);
                }

                return result;
            }
        } catch (SQLException e) {
            String fullSQL = substituteArgs(sql, args);
            throw handleAndRethrowSqlException(e, conn, savepoint, "Cannot execute update", fullSQL);
        }
    }

    /**
     * Выполняет {@code sql} пакетом: по одному набору параметров на каждый элемент {@code argsList},
     * параметры устанавливаются через {@link #setArgs(PreparedStatement, Object[])}.<br/>
     * См. также описание {@link PreparedStatement#executeBatch()}.
     * @param argsList список аргументов
     */
    public static void prepareAndExecuteBatch(@NotNull Connection conn, @Language("SQL") @NotNull String sql, @NotNull List<Object[]> argsList) {
        @Nullable Savepoint savepoint = null;
        try {
            savepoint = createSavepointIfNeeded(conn);

            // One prepared statement is reused: each element of argsList is bound and queued with
            // addBatch, and then the whole batch is sent at once.
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                for (Object[] args : argsList) {
                    setArgs(stmt, args);
                    stmt.addBatch();
                }

                // A failure in any row fails the whole call, and on PostgreSQL the catch rolls
                // back everything done since the savepoint.
                stmt.executeBatch();

                if (savepoint != null) {
                    conn.releaseSavepoint(savepoint);
                }
            }
        } catch (SQLException e) {
            // The error text repeats the SQL once per argument row, joined by newlines, so the
            // message grows with the batch size.
            String fullSQL = substituteArgsBatch(sql, argsList);
            throw handleAndRethrowSqlException(e, conn, savepoint, "Cannot execute batch statement", fullSQL);
        }
    }

    /**
     * Устанавливает {@code args} параметрами запроса по порядку, начиная с первого,
     * с помощью {@link #setArg(PreparedStatement, int, Object)}.
     *
     * @return тот же {@code stmt}
     */
    @NotNull
    public static PreparedStatement setArgs(@NotNull PreparedStatement stmt, @Nullable Object[] args) throws SQLException {
        // A null array binds nothing, so a statement without parameters can be given args = null.
        // Element i goes to parameter i+1 because JDBC numbers parameters from 1.
        if (args != null) {
            for (int i = 0; i < args.length; ++i) {
                setArg(stmt, i + 1, args[i]);
            }
        }
        return stmt;
    }

    /**
     * Расставляет параметры в запросе.
     * Если arg имеет тип StatementProcessor, то вызывается {@link StatementProcessor#accept(PreparedStatement)}
     *
     * @param stmt            запрос
     * @param parameterIndex  индекс параметра в запросе (1 based)
     * @param arg             параметр, установку значения которого нужно произвести
     */
    public static void setArg(PreparedStatement stmt, int parameterIndex, Object arg) throws SQLException {
        // The order of the type checks matters. java.sql.Date and java.sql.Time extend
        // java.util.Date and are tested first, so they keep their SQL types. Any other
        // java.util.Date subclass, including Timestamp, is bound as a Timestamp. A null arg
        // matches no instanceof test and falls through to setObject.
        if (arg instanceof String) {
            stmt.setString(parameterIndex, (String) arg);

        } else if (arg instanceof Integer) {
            stmt.setInt(parameterIndex, (Integer) arg);

        } else if (arg instanceof Guid) {
            // A Guid is bound per dialect: a java.util.UUID object for the PostgreSQL uuid type,
            // or raw bytes from Guid.toByteArray for MS SQL uniqueidentifier. getGuid reads it
            // back the same two ways.
            Guid id = (Guid) arg;

            if ( isPostgreSQL(stmt.getConnection()) ) {
                stmt.setObject(parameterIndex, id.toUUID());

            } else {
                byte[] bytes = Guid.toByteArray(id);
                stmt.setBytes(parameterIndex, bytes);
            }

        } else if (arg instanceof Entity) {
            // An entity is bound by its id, recursing into the Guid branch.
            Guid id = ((Entity) arg).getId();
            setArg(stmt, parameterIndex, id);

        } else if (arg instanceof BigDecimal) {
            stmt.setBigDecimal(parameterIndex, (BigDecimal) arg);

        } else if (arg instanceof Date) {
            stmt.setDate(parameterIndex, (Date) arg);

        } else if (arg instanceof Time) {
            stmt.setTime(parameterIndex, (Time) arg);

        } else if (arg instanceof java.util.Date) {
            stmt.setTimestamp(parameterIndex, new Timestamp(((java.util.Date) arg).getTime()));

        } else if (arg instanceof LocalDate) {
            // LocalDate and LocalDateTime are converted through DateUtils.toDate to epoch
            // milliseconds and bound as DATE and TIMESTAMP.
            stmt.setDate(parameterIndex, new Date(DateUtils.toDate((LocalDate) arg).getTime()));

        } else if (arg instanceof LocalDateTime) {
            stmt.setTimestamp(parameterIndex, new Timestamp(DateUtils.toDate((LocalDateTime) arg).getTime()));

        } else if (arg instanceof char[]) {
            // A char array is streamed with its exact length instead of being turned into a
            // String.
            char[] arr = (char[]) arg;
            stmt.setCharacterStream(parameterIndex, new CharArrayReader(arr), arr.length);

        } else if (arg instanceof Boolean) {
            // Booleans follow getBooleanTypeName: a real boolean on PostgreSQL, and an int 1 or 0
            // for the tinyint column on MS SQL.
            if (isPostgreSQL(stmt.getConnection())) {
                stmt.setBoolean(parameterIndex, (Boolean) arg);

            } else {
                stmt.setInt(parameterIndex, (Boolean) arg ? 1 : 0);
            }

        } else if (arg instanceof StatementProcessor) {
            ((StatementProcessor) arg).accept(stmt);

        } else {
            stmt.setObject(parameterIndex, arg); //for all other types let the driver handle it
        }
    }

    /**
     * Преобразует значение, полученное из JDBC, к типам приложения.
     * Обратное преобразование выполняет {@link #setArg(PreparedStatement, int, Object)}.
     */
    @Nullable
    private static Object convertFromJDBC(@Nullable Object value) throws SQLException {
        // Maps driver values to application types for executeQuery and executeQueryAndMapRows. A
        // plain java.util.Date is returned as is. Every byte[] value, whatever its column, is
        // turned into a Guid.
        if (value == null) {
            return null;

        } else if (value instanceof java.util.Date) {
            //Наследники java.util.Date (Timestamp и т.п.) копируются через DateUtils.copyDate
            return (value.getClass() == java.util.Date.class) ? value : DateUtils.copyDate((java.util.Date) value);

        } else if (value instanceof byte[]) {
            return Guid.fromByteArray((byte[]) value);

        } else if (value instanceof Clob) {
            Clob clob = (Clob) value;
            // JDBC Clob positions start at 1, so getSubString(1, length) returns the whole content
            // as a String. The long length is narrowed to int.
            Long l = clob.length();

            return clob.getSubString(1, l.intValue()); // возвращаем всё содержимое поля
        } else {
            return value;
        }
    }

    /**
     * Builds a readable copy of the SQL with the arguments inlined; in this class it feeds only
     * exception messages and is never executed. Each piece of the split SQL is followed by the
     * argument of the same index. Example: SELECT * FROM t WHERE id = ? AND n = ? with args abc
     * and 5 gives ... id = 'abc' AND n = 5. Only Integer values and null are unquoted; every other
     * value, including other numeric types, is quoted through its toString.
     */
    public static String substituteArgs(@Language("SQL") @NotNull String sql, @Nullable Object... args) {
        if (args == null) {
            return sql;
        }

        // Capacity estimate of ten extra characters per argument; the StringBuilder grows if more
        // are needed.
        StringBuilder fullSQL = new StringBuilder(sql.length() + args.length * 10);
        // String.split drops trailing empty pieces, so for SQL ending in ? the last argument still
        // follows the last piece. Surplus arguments are appended after the final piece. If there
        // are fewer arguments than markers, the extra markers simply vanish from the text.
        String[] strings = BIND_DELIMITER.split(sql);

        for (int i = 0; i < strings.length; i++) {
            fullSQL.append(strings[i]);

            if (i < args.length) {
                Object arg = args[i];

                if (arg == null) {
                    fullSQL.append("NULL");
                } else if (arg instanceof Integer) {
                    fullSQL.append(arg);
                } else if (arg instanceof StatementProcessor) {
                    // A StatementProcessor binds its own values, so only its toString is shown, as
                    // an SQL comment on a new line.
                    fullSQL.append(System.lineSeparator()).append("/* with ").append(arg).append(" */");
                } else {
                    fullSQL.append("'");
                    if (arg instanceof Entity) {
                        fullSQL.append(((Entity) arg).getId());
                    } else if (arg instanceof java.util.Date) {
                        // Dates are printed in Timestamp.toString form, yyyy-mm-dd
                        // hh:mm:ss.fffffffff, the same type setArg binds for them.
                        fullSQL.append(new Timestamp(((java.util.Date) arg).getTime()));
                    } else {
                        fullSQL.append(arg);
                    }
                    fullSQL.append("'");
                }
            }
        }
        return fullSQL.toString();
    }

    /**
     * One substituted copy of the SQL per argument row, separated by newlines. An empty argsList
     * yields an empty string.
     */
    public static String substituteArgsBatch(@Language("SQL") @NotNull String sql, @NotNull List<Object[]> argsList) {
        StringBuilder fullSQL = new StringBuilder(sql.length() * argsList.size());

        for (Object[] args : argsList) {
            if (fullSQL.length() > 0) {
                fullSQL.append("\n");
            }

            fullSQL.append(substituteArgs(sql, args));
        }

        return fullSQL.toString();
    }

    /**
     * Logs with the default prefix and returns the update count.
     */
    public static int execute(@NotNull Connection conn, @Language("SQL") @NotNull String sql) {
        return execute(conn, sql, "Executing sql statement:\n");
    }

    /**
     * Runs raw SQL without parameters through a plain Statement. Unlike prepareAndExecute, it
     * creates no savepoint. Returns getUpdateCount, which JDBC defines as -1 when the first result
     * is a ResultSet or when there is no update count.
     */
    public static int execute(@NotNull Connection conn, @Language("SQL") @NotNull String sql, @NotNull String logMessagePrefix) {
        try (Statement stmt = conn.createStatement()) {

            // The level check avoids building the concatenated message when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug(logMessagePrefix + sql);
            }

            stmt.execute(sql);

            return stmt.getUpdateCount();
        } catch (SQLException e) {
            throw RestoException.wrap(e).format("Cannot execute sql:\n%s", sql);
        }
    }

    /**
     * Binds args, runs the query and passes the open ResultSet to processor. The result set and
     * the statement are closed as soon as process returns, so the processor must not keep them.
     * Any exception, including one the processor throws, is wrapped with the inlined SQL.
     */
    public static void prepareAndExecuteQuery(@NotNull Connection conn,
                                              @Language("SQL") @NotNull String query,
                                              @Nullable Object[] args,
                                              @NotNull ResultSetProcessor processor) {
        try (PreparedStatement stmt = setArgs(conn.prepareStatement(query), args)) {
            try (ResultSet rs = stmt.executeQuery()) {
                processor.process(rs);
            }
        } catch (Exception e) {
            String fullSQL = substituteArgs(query, args);
            throw RestoException.wrap(e).format("Cannot execute prepared statement:\n%s", fullSQL);
        }
    }

    /**
     * Выполняет запрос напрямую, без конструирования {@link PreparedStatement}
     */
    public static void executeQuery(@NotNull Connection conn,
                                    @Language("SQL") @NotNull String query,
                                    @NotNull ResultSetProcessor processor) {
        // Plain Statement without parameters, so the query text must already contain every value.
        try (Statement stmt = conn.createStatement()) {
            try (ResultSet rs = stmt.executeQuery(query)) {
                processor.process(rs);
            }
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Cannot execute query:\n%s", query);
        }
    }

    @NotNull
    public static <T> List<T> executeQueryForList(@NotNull Connection conn, @Language("SQL") @NotNull String query, @NotNull ResultSetCallable<T> resultSetMapper) {
        // Maps each row in order with resultSetMapper. The loop advances the cursor, so the mapper
        // should read only the current row.
        List<T> resultList = Lists.newArrayList();

        try (Statement stmt = conn.createStatement()) {
            try (ResultSet rs = stmt.executeQuery(query)) {
                while (rs.next()) {
                    resultList.add(resultSetMapper.call(rs));
                }
            }
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Cannot execute query:\n%s", query);
        }

        return resultList;
    }

    @Nullable
    public static <T> T callQuery(@NotNull Connection conn, @Language("SQL") @NotNull String query, @NotNull ResultSetCallable<T> callable) {
        // Passes the whole ResultSet to callable, which decides how far to iterate. Its return
        // value, possibly null, is the result.
        try (Statement stmt = conn.createStatement()) {
            try (ResultSet rs = stmt.executeQuery(query)) {
                return callable.call(rs);
            }
        } catch (Exception e) {
            throw RestoException.wrap(e).format("Cannot execute query:\n%s", query);
        }
    }

    @Nullable
    public static <T> T callQuery(@NotNull Connection conn, @Language("SQL") @NotNull String query, @NotNull ResultSetCallable<T> callable, Object... args) {
        // Same as the previous callQuery but with bound args. The failure message shows the args
        // inlined.
        try (PreparedStatement stmt = setArgs(conn.prepareStatement(query), args)) {
            try (ResultSet rs = stmt.executeQuery()) {
                return callable.call(rs);
            }
        } catch (Exception e) {
            String fullSQL = substituteArgs(query, args);
            throw RestoException.wrap(e).format("Cannot execute query:\n%s", fullSQL);
        }
    }

    /**
     * Предкомпилирует запрос {@code query}, расставляет в нем параметры {@code args}, выполняет и обрабатывает
     * результат с помощью {@code processor}.
     *
     * @param query     SQL-запрос
     */
    public static void prepareAndExecuteQuery(@NotNull Connection conn, @Language("SQL") @NotNull String query, @NotNull ResultSetProcessor processor, Object... args) {
        // Unlike the Object[] overload above, the failure message also carries the SQLState found
        // anywhere in the cause chain, or null when there is no SQLException in it.
        try (PreparedStatement st = setArgs(conn.prepareStatement(query), args)) {
            try (ResultSet rs = st.executeQuery()) {
                processor.process(rs);
            }
        } catch (Exception e) {
            String fullSQL = substituteArgs(query, args);
            SQLException sqlException = RestoException.getCauseOfType(e, SQLException.class);
            String sqlState = (sqlException == null) ? null : sqlException.getSQLState();

            throw RestoException.wrap(e).format("Cannot execute query (SQLState: %s):\n%s", sqlState, fullSQL);
        }
    }

    /**
     * Предкомпилирует запрос {@code query}, расставляет в нем параметры <code>args</code>, выполняет его.
     *
     * @param query SQL-запрос
     * @return результирующая таблица
     */
    public static List<Object[]> executeQuery(@NotNull Connection conn, @Language("SQL") @NotNull String query, Object... args) {
        // Returns every row as an Object[] sized by the column count, with values converted by
        // convertFromJDBC. An empty result gives an empty list.
        try (PreparedStatement stmt = setArgs(conn.prepareStatement(query), args)) {
            try (ResultSet resultSet = stmt.executeQuery()) {
                List<Object[]> result = Lists.newArrayList();
                ResultSetMetaData meta = resultSet.getMetaData();

                int count = meta.getColumnCount();
                while (resultSet.next()) {
                    Object[] row = new Object[count];
                    result.add(row);

                    // JDBC columns start at 1 and array slots at 0, hence c - 1.
                    for (int c = 1; c <= count; ++c) {
                        Object value = resultSet.getObject(c);
                        row[c - 1] = convertFromJDBC(value);
                    }
                }
                return result;
            }
        } catch (Exception e) {
            String fullSQL = substituteArgs(query, args);
            throw RestoException.wrap(e).format("Cannot execute query:\n%s", fullSQL);
        }
    }

    /**
     * Предкомпилирует запрос {@code query}, расставляет в нем параметры <code>args</code>, выполняет его
     * и возвращает строки в виде отображений: метка столбца в нижнем регистре - значение.
     *
     * @param query SQL-запрос
     * @return результирующая таблица
     */
    public static List<Map<String, Object>> executeQueryAndMapRows(@NotNull Connection conn,
                                                                   @Language("SQL")  @NotNull String query,
                                                                   Object... args) {
        // Column labels are lowercased with toSafeCase, so the keys are the same for both
        // dialects. When two columns share a label, the later value replaces the earlier one, and
        // the key keeps its first position in the LinkedHashMap.
        try (PreparedStatement stmt = setArgs(conn.prepareStatement(query), args)) {
            try (ResultSet resultSet = stmt.executeQuery()) {
                List<Map<String, Object>> result = Lists.newArrayList();
                ResultSetMetaData meta = resultSet.getMetaData();

                int count = meta.getColumnCount();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    result.add(row);

                    for(int c = 1; c <= count; ++c) {
                        String columnLabel = meta.getColumnLabel(c);
                        Object value = resultSet.getObject(c);
                        row.put(toSafeCase(columnLabel), convertFromJDBC(value));
                    }
                }
                return result;
            }
        } catch (Exception e) {
            String fullSQL = substituteArgs(query, args);
            throw RestoException.wrap(e).format("Cannot execute query:\n%s", fullSQL);
        }
    }

    /**
     * Closes only a non-null, open connection, and logs a warning instead of throwing when closing
     * fails.
     */
    @Deprecated
    public static void close(@Nullable Connection connection) {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            LOG.warn.format(e, "Cannot close connection");
        }
    }

    /**
     * Проверяет, пуста ли таблица {@code tableName}. <br/>
     * Используется критерий отсутствия строк {@code TOP 1}.
     */
    public static boolean isEmptyTable(Connection connection, String tableName) {
        // One probe row is enough: LIMIT 1 on PostgreSQL, TOP(1) on MS SQL. The table name is
        // concatenated into the SQL as given.
        String sql = isPostgreSQL(connection) ? "SELECT 1 FROM " + tableName + " LIMIT 1" :
                "SELECT TOP(1) 1 FROM " + tableName;

        Boolean result = DBUtil.callQuery(connection, sql, resultSet -> {

            // Any row means the table is not empty. Its value must be the constant 1 selected
            // above; anything else is treated as an error.
            if (resultSet.next()) {
                int queryRes = resultSet.getInt(1);

                if (queryRes != 1) {
                    throw RestoException.format("Unexpected query result value: %d (expected: 1).", queryRes);
                }

                return false;
            } else {
                return true;
            }
        });

        // The callback above returns either true or false, so this check only guards the unboxing
        // below against null.
        if (result == null) {
            throw RestoException.format("Result cannot be null");
        }

        return result;
    }

    /**
     * Возвращает сведения о наследовании всех таблиц в БД.
     *
     * @return (таблица, множество её родительских таблиц)
     */
    @NotNull
    public static Multimap<String, String> getTablesParents(@NotNull Connection connection) {
        // Only PostgreSQL table inheritance is read, from pg_inherits; on MS SQL the map stays
        // empty. A table with several parents gets several entries under its name.
        Multimap<String/*table*/, String/*parent*/> parents = ArrayListMultimap.create();

        if (isPostgreSQL(connection)) {
            DBUtil.executeQuery(connection,
                "SELECT parent.relname parentName                      \n"
                    + "     , child.relname childName                        \n"
                    + "  FROM pg_inherits pi                                 \n"
                    + "  JOIN pg_class parent ON (pi.inhparent = parent.oid) \n"
                    + "  JOIN pg_class child ON (pi.inhrelid = child.oid)    \n"
                    + ";                                                     \n",
                rs -> {
                    while (rs.next()) {
                        parents.put(rs.getString("childName"), rs.getString("parentName"));
                    }
                }
            );
        }

        return parents;
    }

    /**
     * Возвращает список пользовательских таблиц БД (без системных схем и индексов)
     */
    @NotNull
    public static List<JdbcTableMetadata> getExistingUserTables(@NotNull Connection connection) {
        // Null catalog, schema, name and type arguments ask the driver for every table-like
        // object.
        try (ResultSet rs = connection.getMetaData().getTables(null, null, null, null)) {
            List<JdbcTableMetadata> result = Lists.newArrayList();

            while (rs.next()) {
                JdbcTableMetadata jdbcTableMetadata = new JdbcTableMetadata(rs);
                // A null schema becomes an empty string and is kept. The comparison is
                // case-insensitive through toSafeCase.
                String schemaNameLowerCased = toSafeCase(StringUtils.trimToEmpty(jdbcTableMetadata.getSchema()));

                // Skips objects in system schemas and objects the driver reports with type INDEX.
                if (!IGNORED_SCHEMAS_LOWERCASED.contains(schemaNameLowerCased) && !"INDEX".equalsIgnoreCase(jdbcTableMetadata.getType())) {
                    result.add(jdbcTableMetadata);
                }
            }

            return result;
        } catch (SQLException e) {
            throw wrap(e).format("Can not get existing table names");
        }
    }

    /**
     * Проверить есть ли таблица table в БД.
     */
    public static boolean tableExists(Connection con, String tableName) {
        // The name is lowercased before the metadata lookup, matching how PostgreSQL stores
        // unquoted identifiers. Any returned row, in any schema, counts as existing.
        String tableNameLowerCase = toSafeCase(tableName);

        try (ResultSet result = con.getMetaData().getTables(null, null, tableNameLowerCase, null)) {
            return result.next();
        } catch (SQLException e) {
            throw wrap(e).format("Cannot get metadata");
        }
    }

    /**
     * Проверить есть ли столбец column в таблице table
     */
    public static boolean columnExists(Connection con, @NonNls String tableName, @NonNls String columnName) {
        // Table and column names are both lowercased. The schema argument is null, so a match in
        // any schema counts.
        try (ResultSet result = con.getMetaData().getColumns(null, null, toSafeCase(tableName), toSafeCase(columnName))) {
            return result.next();
        } catch (SQLException e) {
            throw wrap(e).format("Cannot get metadata");
        }
    }

    /**
     * Возращает тип указанного столбца указанной таблицы
     */
    @Deprecated
    public static String getColumnType(Connection con, @NonNls String tableName, @NonNls String columnName) {
        // Rebuilds a column type declaration from metadata. Example: varchar with COLUMN_SIZE 255
        // gives varchar(255). On MS SQL a size of 8000 or more gives, for instance, nvarchar(max).
        // numeric with size 19 and 4 decimal digits gives numeric(19,4). Any other type returns
        // TYPE_NAME alone, without a length. The type names are compared exactly, in lowercase.
        try (ResultSet result = con.getMetaData().getColumns(null, null, toSafeCase(tableName), toSafeCase(columnName))) {
            if (result.next()) {
                String typeName = result.getString("TYPE_NAME");

                if ("varchar".equals(typeName) || "nvarchar".equals(typeName) || "char".equals(typeName)) {
                    Integer size = result.getInt("COLUMN_SIZE");
                    String safeSize = isPostgreSQL(con) ? String.valueOf(size) :
                        ((size >= 8000) ? "max" : String.valueOf(size));

                    return String.format("%s(%s)", typeName, safeSize);
                } else if ("numeric".equals(typeName)) {
                    Integer size = result.getInt("COLUMN_SIZE");
                    Integer decimalDigits = result.getInt("DECIMAL_DIGITS");

                    return String.format("%s(%s,%d)", typeName, size, decimalDigits);
                } else {
                    return typeName;
                }
            } else {
                throw RestoException.format("Column is not found: %s.%s", tableName, columnName);
            }
        } catch (SQLException e) {
            throw wrap(e).format("Cannot get metadata: %s.%s", tableName, columnName);
        }
    }

    /**
     * Возвращает тип numeric с заданной точностью.
     */
    public static String getNumericTypeWithPrecision(@NotNull Connection con) {
        // Copies the declared type of IncomingInvoiceItem.price through getColumnType, and throws
        // if that column is absent.
        return getColumnType(con, "IncomingInvoiceItem", "price");
    }

    /**
     * Возвращает тип для long-значений
     */
    public static String getLongType(@NotNull Connection con) {
        // On MS SQL, numeric(19,0) holds the 19 digits of the largest Java long.
        return isPostgreSQL(con) ? "bigint" : "numeric(19,0)";
    }

    /**
     * Проверяет, объявлена ли колонка как NOT NULL.
     */
    public static boolean isColumnNotNull(Connection con, @NonNls String tableName, @NonNls String columnName) {
        // Column 18 of the JDBC getColumns result is IS_NULLABLE. NO means NOT NULL; YES, or an
        // empty string for unknown, returns false.
        try (ResultSet result = con.getMetaData().getColumns(null, null, toSafeCase(tableName), toSafeCase(columnName))) {
            if (result.next()) {
                return "NO".equals(result.getString(18));
            }
        } catch (SQLException e) {
            throw wrap(e).format("Cannot get metadata");
        }
        // Reached only when no metadata row matched, so a missing column is reported as an error
        // instead of as nullable.
        throw RestoException.format("Can not determine column nullability");
    }

    /**
     * @return true - если для таблицы <tt>tableName</tt> существует индекс с именем <tt>tableName_columnName</tt>
     */
    @Deprecated
    public static boolean indexExists(Connection con, @NonNls String tableName, @NonNls String columnName) {
        // Scans the table's index metadata row by row and returns true at the first INDEX_NAME
        // equal to tableName_columnName. The name match is case-sensitive, and the table name is
        // passed without lowercasing. unique=false lists all indexes; approximate=true lets the
        // driver return approximate values.
        try (ResultSet result = con.getMetaData().getIndexInfo(null, null, tableName, false, true)) {
            do {
                if (!result.next()) {
                    return false;
                }

                result.getRow();
                String indexName = result.getString("INDEX_NAME");

                if ((tableName + "_" + columnName).equals(indexName)) {
                    return true;
                }
            } while (true);
        } catch (SQLException e) {
            throw wrap(e).format("Cannot get metadata");
        }
    }

    /**
     * Генерирует исключение, если указанная таблица в реальной БД отсутствует или не имеет
     * указанных столбцов, при этом добавляя к сообщению в исключении указанный префикс.
     */
    public static void assertTableAndColumnsExist(@NotNull Connection con, @Nullable String messagePrefix, @NotNull String tableName, @NotNull String... columnNames) {
        // The table is checked first, so a missing table gets its own message before any column is
        // looked at. Then all missing columns are collected into one message. Example: columns a,
        // b and c with b and c absent give "Table t does not have required columns: b, c".
        assertTableExists(con, messagePrefix, tableName);

        String missingColumns = Arrays.stream(columnNames)
            .filter(column -> !columnExists(con, tableName, column))
            .collect(Collectors.joining(", "));

        if (!missingColumns.isEmpty()) {
            // A null or empty prefix adds nothing; any other prefix is followed by a colon and a
            // space.
            String prefix = ((messagePrefix == null) || (messagePrefix.isEmpty())) ? "" : String.format("%s: ", messagePrefix);
            throw RestoException.format("%sTable %s does not have required columns: %s", prefix, tableName, missingColumns);
        }
    }

    /**
     * Генерирует исключение, если указанная таблица в реальной БД отсутствует, при этом добавляя к
     * сообщению в исключении указанный префикс.
     */
    public static void assertTableExists(@NotNull Connection con, @Nullable String messagePrefix, @NotNull String tableName) {
        if (!tableExists(con, tableName)) {
            String prefix = ((messagePrefix == null) || (messagePrefix.isEmpty())) ? "" : String.format("%s: ", messagePrefix);
            throw RestoException.format("%sRequired table does not exist: %s", prefix, tableName);
        }
    }

    /**
     * Stops at the first missing column. An empty columnNames returns true.
     */
    public static boolean columnsExist(Connection con, String tableName, String... columnNames) {
        for (String columnName : columnNames) {
            //noinspection SimplifiableIfStatement
            if (!columnExists(con, tableName, columnName)) {
                return false;
            }
        }
        return true;
    }

    @Deprecated
    public static void columnsExist(Connection con, String tableName, String columnName) {}

    public static List<String> getTableColumnNames(@NotNull Connection con, @NotNull String tableName) {
        List<String> columns = new ArrayList<>();

        // A null column pattern returns every column of the table matching the lowercased name.
        // The names are returned as the driver reports them, not lowercased.
        try (ResultSet result = con.getMetaData().getColumns(null, null, toSafeCase(tableName), null)) {
            while (result.next()) {
                columns.add(result.getString("COLUMN_NAME"));
            }
        } catch (SQLException e) {
            throw wrap(e).format("Cannot get metadata");
        }

        return columns;
    }

    /**
     * Проверяет поддержку фильтрованных индексов в БД.
     * <br/><br/>Фильтрованный индекс - это индекс, в котором предикаты используются для индексации части строк в таблице.
     * <br/><br/>См. также {@link #supportsSparseColumns(Connection, org.hibernate.dialect.Dialect)}
     *
     * @param con соединение с БД
     * @return <b>true</b>, если текущая БД поддерживает фильтрованные индексы, в противном случае - <b>false</b>
     */
    public static boolean supportsFilteredIndexes(@NotNull Connection con) {
        // On MS SQL, support is detected by asking metadata for the columns has_filter and
        // filter_definition in a table named indexes; both must be present.
        if (isPostgreSQL(con)) {
            return true;

        } else {
            return columnExists(con, "indexes", "has_filter") && columnExists(con, "indexes", "filter_definition");
        }
    }

    /**
     * Проверяет поддержку в бд разреженных колонок.
     * <br/><br/>
     * См. также {@link #supportsFilteredIndexes(Connection)}
     *
     * @param con соединение с БД
     * @param dialect может быть вообще не SQL Server
     * @return <b>true</b>, если текущая БД поддерживает разреженные колонки, в противном случае - <b>false</b>
     */
    public static boolean supportsSparseColumns(@NotNull Connection con, @NotNull Dialect dialect) {
        // Decided by the Hibernate dialect, not the driver, so any dialect other than
        // SQLServerDialect returns false without touching the database.
        if (dialect instanceof SQLServerDialect) {
            return columnExists(con, "all_columns", "is_sparse");

        } else {
            return false;
        }
    }

    @SafeVarargs
    public static void dropAndCreateTable(@NotNull Connection con, @NotNull String tableName, @NotNull Pair<String, String>... columnNameAndTypePairs) {
        // Drops the table if it exists and recreates it with exactly the given columns, so any
        // data in it is lost.
        dropTableIfExists(con, tableName);
        createOrAlterTable(con, tableName, columnNameAndTypePairs);
    }

    @SafeVarargs
    public static void createOrAlterTable(Connection con, String tableName, Pair<String, String>... columnNameAndTypePairs) {
        // Creates the table when it is absent. Otherwise only missing columns are added, and
        // columns already there keep their type.
        if (!DBUtil.tableExists(con, tableName)) {
            createTable(con, tableName, columnNameAndTypePairs);
        } else {
            for (Pair<String, String> columnNameAndType : columnNameAndTypePairs) {
                createColumnIfNotExists(con, tableName, columnNameAndType.getFirstStrict(), columnNameAndType.getSecondStrict());
            }
        }
    }

    /**
     * Example: table t with pairs (id, uuid) and (name, varchar(50)) gives create table t (id
     * uuid, name varchar(50)). The types are pasted verbatim.
     */
    @SafeVarargs
    private static void createTable(Connection con, String tableName, Pair<String, String>... columnNameAndTypes) {
        StringBuilder sql = new StringBuilder("create table ");
        sql.append(tableName);
        sql.append(" (");
        sql.append(Joiner.on(", ").join(Lists.transform(Arrays.asList(columnNameAndTypes), columnNameAndType -> getColumnSql(columnNameAndType.getFirstStrict(), columnNameAndType.getSecondStrict()))));
        sql.append(")");

        DBUtil.execute(con, sql.toString());
    }

    /**
     * Создаёт таблицу с новым именем и полями таблицы-шаблона.
     * @param origTableName исходная таблица
     * @param newTableName новая таблица
     */
    public static void createTableLike(@NotNull Connection con, @NotNull String origTableName, @NotNull String newTableName) {
        // PostgreSQL copies the column definitions with LIKE. MS SQL uses SELECT INTO with an
        // always-false condition, which creates the table with the same columns and copies no
        // rows.
        if (isPostgreSQL(con)) {
            DBUtil.execute(con, String.format("CREATE TABLE %s (LIKE %s);", newTableName, origTableName));
        } else {
            DBUtil.execute(con, String.format("SELECT * INTO %s FROM %s WHERE 0=1;", newTableName, origTableName));
        }
    }

    /**
     * Adds the column with its type as written. Nothing changes when a column of that name already
     * exists, whatever its type.
     */
    public static void createColumnIfNotExists(Connection con, String tableName, String columnName, String columnType) {
        if (!columnExists(con, tableName, columnName)) {
            StringBuilder sql = new StringBuilder("alter table ");
            sql.append(tableName);
            sql.append(" add ");
            sql.append(getColumnSql(columnName, columnType));

            DBUtil.execute(con, sql.toString());
        }
    }

    private static String getColumnSql(String columnName, String columnType) {
        return columnName + " " + columnType;
    }

    public static void renameTable(Connection connection, String oldTableName, String newTableName) {
        if (isPostgreSQL(connection)) {
            DBUtil.execute(connection, String.format("ALTER TABLE %s RENAME TO %s", oldTableName, newTableName));
        } else {
            // MS SQL renames through the sp_rename procedure. The names go into N-quoted string
            // literals, not identifiers.
            DBUtil.execute(connection, String.format("EXECUTE sp_rename N'%s', N'%s'", oldTableName, newTableName));
        }
    }

    public static void renameColumn(Connection connection, String tableName, String oldColumnName, String newColumnName) {
        if (isPostgreSQL(connection)) {
            DBUtil.execute(connection, String.format("ALTER TABLE %s RENAME COLUMN %s TO %s", tableName, oldColumnName, newColumnName));
        } else {
            // For a column, sp_rename takes table.column as the object, the bare new name, and the
            // COLUMN object type.
            DBUtil.execute(connection, String.format("EXECUTE sp_rename N'%s.%s', N'%s', 'COLUMN'", tableName, oldColumnName, newColumnName));
        }
    }

    public static void renameColumnIfExists(Connection connection, String tableName, String oldColumnName, String newColumnName) {
        // Both checks must pass; otherwise nothing happens.
        if (DBUtil.tableExists(connection, tableName) && DBUtil.columnExists(connection, tableName, oldColumnName)) {
            DBUtil.renameColumn(connection, tableName, oldColumnName, newColumnName);
        }
    }

    public static void dropTableIfExists(Connection connection, String tableName) {
        // Existence is checked through tableExists, so the name follows its lowercasing.
        if (DBUtil.tableExists(connection, tableName)) {
            DBUtil.dropTable(connection, tableName);
        }
    }

    public static void dropTable(Connection connection, String tableName) {
        DBUtil.execute(connection, String.format("DROP TABLE %s", tableName));
    }

    public static void truncateTableIfExists(Connection connection, String tableName) {
        if (DBUtil.tableExists(connection, tableName)) {
            DBUtil.truncateTable(connection, tableName);
        }
    }

    public static void truncateTable(Connection connection, String tableName) {
        DBUtil.execute(connection, String.format("TRUNCATE TABLE %s", tableName));
    }

    public static void dropColumn(Connection connection, String tableName, String columnName) {
        // Indexes that use the column are dropped first; MS SQL refuses to drop a column that an
        // index still references.
        DBUtil.dropAffectedIndices(connection, tableName, columnName);
        DBUtil.execute(connection, String.format("ALTER TABLE %s DROP COLUMN %s", tableName, columnName));
    }

    public static void dropColumnIfExists(Connection connection, String tableName, String columnName) {
        if (DBUtil.columnExists(connection, tableName, columnName)) {
            DBUtil.dropColumn(connection, tableName, columnName);
        }
    }

    /**
     * Дропает индексы, содержащие указанные колонки
     */
    public static void dropAffectedIndices(Connection connection, String tableName, String... columnNames) {
        boolean isPostgreSql = isPostgreSQL(connection);
        // Loads the index map of every table, then takes the entry for the lowercased table name.
        // A table with no entry has no indexes to drop, and the method does nothing.
        Map<String/*tableName*/, Map<IndexDescription, String/*existingIndexName*/>> existingIndices = IndexesHelper.getExistingTableIndices(connection);
        Map<IndexDescription, String/*existingIndexName*/> tableIndexes = existingIndices.get(DBUtil.toSafeCase(tableName));

        if (tableIndexes != null) {
            indexLoop:
            for (Map.Entry<IndexDescription, String/*existingIndexName*/> entry : tableIndexes.entrySet()) {
                IndexDescription indexDescription = entry.getKey();
                String indexName = entry.getValue();

                for (String affectedColumn : columnNames) {
                    for (String indexColumn : indexDescription.getColumnNames()) {
                        // Column names are compared in lowercase, so an affected column matches
                        // whatever its case.
                        if (DBUtil.toSafeCase(affectedColumn).equals(DBUtil.toSafeCase(indexColumn))) {
                            // The drop DDL for the index comes from IndexDescription, built with
                            // the existing index name, and runs statement by statement.
                            List<DdlInfo> ddlInfos = indexDescription.getSqlDropStringOnly("affected by upgrade script", true, isPostgreSql, indexName);

                            for (DdlInfo ddlInfo : ddlInfos) {
                                DBUtil.execute(connection, ddlInfo.getDdl());
                            }

                            // Moves to the next index as soon as one column matches, so an index
                            // covering two affected columns is dropped only once.
                            continue indexLoop;
                        }
                    }
                }
            }
        }
    }

    /**
     * Проверяет наличие первичного ключа у таблицы
     */
    public static boolean tablePrimaryKeyExists(@NotNull Connection connection, @NotNull String table) {
        // The table name goes to metadata as given, without the toSafeCase lowercasing that
        // getPKColumnsMetadata applies.
        try (ResultSet result = connection.getMetaData().getPrimaryKeys(null, null, table)) {
            return result.next();
        } catch (SQLException e) {
            throw RestoException.wrap(e).format("Cannot get metadata");
        }
    }

    /**
     * Получить метаданные первичных ключей таблицы.
     */
    @NotNull
    public static List<JdbcPkColumnMetaData> getPKColumnsMetadata(@NotNull Connection connection, @NotNull String table) {
        // JDBC orders getPrimaryKeys rows by COLUMN_NAME, not by position in the key, hence the
        // sort with COMPARATOR_IDX below.
        try (ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, toSafeCase(table))) {
            List<JdbcPkColumnMetaData> resultList = Lists.newArrayList();

            while (rs.next()) {
                resultList.add(new JdbcPkColumnMetaData(rs));
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace("table: " + table + ", pkMetadata: " + resultList);
            }

            //Для уверенности в правильном порядке возвращаемых результатов:
            Collections.sort(resultList, JdbcPkColumnMetaData.COMPARATOR_IDX);
            return resultList;
        } catch (SQLException e) {
            throw wrap(e).format("Can not get primary keys.");
        }
    }

    /**
     * Получить список полей первичного ключа таблицы.
     */
    @NotNull
    public static List<String> getPKColumns(@NotNull Connection connection, @NotNull String table) {
        // Column names in the order produced by getPKColumnsMetadata, lowercased.
        return getPKColumnsMetadata(connection, table).stream()
            .map(pkColumnMetaData -> toSafeCase(pkColumnMetaData.getColumn()))
            .collect(Collectors.toList());
    }

    /**
     * Пересоздаёт первичный ключ таблицы на указанных столбцах, если он отличается от существующего.
     *
     * @param connection соединение с БД
     * @param table имя таблицы
     * @param fillFactor процент заполнения страниц индекса
     * @param newPKColumns Список пар (имя столбца, тип столбца)
     */
    public static void updateColumnsPK(@NotNull Connection connection,
                                       @NotNull String table,
                                       int fillFactor,
                                       @NotNull List<Pair<String, String>> newPKColumns) {
        // A missing table is skipped without a message, while a missing key column below is an
        // error.
        if (!tableExists(connection, table)) {
            return;
        }

        for (Pair<String, String> column : newPKColumns) {
            if (!columnExists(connection, table, column.getFirst())) {
                throw RestoException.format("Table %s does not contain column %s", table, column.getFirst());
            }
        }

        // The existing key columns as the driver reports them are compared with the new names as
        // given. The comparison is sensitive to order and case, so [id, store] against [store, id]
        // rebuilds the key.
        List<JdbcPkColumnMetaData> existingJdbcPkColumnMetadata = getPKColumnsMetadata(connection, table);
        List<String> existingPKColumns = Lists.newArrayList(Collections2.transform(existingJdbcPkColumnMetadata, JdbcPkColumnMetaData::getColumn));

        if (Objects.equals(existingPKColumns, Lists.transform(newPKColumns, Pair::getFirst))) {
            return; // pk's for table not changed
        }

        // All rows of one primary key share a constraint name. More than one distinct name is
        // rejected as inconsistent metadata.
        Set<String> constraintNames = existingJdbcPkColumnMetadata.stream()
            .map(JdbcPkColumnMetaData::getConstraintName)
            .collect(Collectors.toSet());

        if (constraintNames.size() > 1) {
            throw RestoException.format("More than one constraint for table %s. Metadata: %s", table, existingJdbcPkColumnMetadata);
        }
        LOG.info("Removing PK: "+ constraintNames+", adding PK: "+ newPKColumns+" for table: "+ table);

        // With no existing key the set is empty, and only the ADD below runs.
        if (constraintNames.size() == 1) {
            String constraintName = constraintNames.iterator().next();
            QueryBuilder queryBilder = new QueryBuilder(String.format("ALTER TABLE %s DROP CONSTRAINT %s", table, constraintName));
            queryBilder.execute(connection);
        }

        StringBuilder stringBuilder = new StringBuilder();

        // Builds the comma-separated column list and first makes each nullable column NOT NULL,
        // because a primary key cannot include nullable columns. The paired type is needed because
        // MS SQL ALTER COLUMN restates the type.
        for (Pair<String, String> pkColumn : newPKColumns) {
            String column = pkColumn.getFirst();
            String columnType = pkColumn.getSecond();

            if (stringBuilder.length() != 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(column);

            if (!isColumnNotNull(connection, table, column)) {
                alterColumnIfExists(connection, table, column, columnType, true);
            }
        }

        // An empty newPKColumns leaves the table without a primary key after the drop above.
        // Example: columns id and store with fill factor 90 on PostgreSQL give ALTER TABLE t ADD
        // CONSTRAINT t_pkey_<hex> PRIMARY KEY (id,store) WITH (FILLFACTOR = 90).
        if (!newPKColumns.isEmpty()) {
            QueryBuilder queryBuilder =
                new QueryBuilder(String.format("ALTER TABLE %s ADD CONSTRAINT %s PRIMARY KEY (%s) WITH (FILLFACTOR = %d)",
                    table, newPrimaryKeyName(isPostgreSQL(connection), table), stringBuilder, fillFactor));

            queryBuilder.execute(connection);
        }
    }

    /**
     * Приводит имя к нижнему регистру по правилам {@link Locale#ROOT}.
     */
    @NotNull
    public static String toSafeCase(@NotNull String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * Locale.setDefault is JVM-wide, so every thread sees the root locale until the finally block
     * restores the previous one, even if the action throws.
     */
    public static void runWithSafeDefaultLocale(@NotNull Runnable action) {
        Locale oldLocale = Locale.getDefault();

        try {
            LOG.info.format("Temporary setting safe locale '%s' instead of '%s'", Locale.ROOT, oldLocale);
            Locale.setDefault(Locale.ROOT);
            action.run();
        } finally {
            LOG.info.format("Resetting current locale: %s", oldLocale);
            Locale.setDefault(oldLocale);
        }
    }

    /**
     * Новое случайное имя первичного ключа
     */
    @NotNull
    public static String newPrimaryKeyName(boolean postgres, String tableName) {
        // %h prints the hash code in hex, and for an Integer that is its own value. Example:
        // nextInt 255 with table store gives store_pkey_ff on PostgreSQL and PK_store_ff on MS
        // SQL. A negative int prints as eight hex digits.
        if (postgres) {
            return String.format("%s_pkey_%h", tableName, PK_RANDOM.nextInt());
        }

        return String.format("PK_%s_%h", tableName, PK_RANDOM.nextInt());
    }

    /**
     * Новое имя индекса для списка столбцов [columnNames].
     */
    @NotNull
    public static String newIndexName(@NotNull String tableName, String[] columnNames) {
        // Example: table Order with columns store_id and item.date builds _store, then _item.date,
        // which the dot replacement turns into Order_store_item_date. A trailing _id or .id is cut
        // off before the dots are replaced.
        StringBuilder indexName = new StringBuilder();

        for (String column : columnNames) {
            indexName.append("_").append((column.endsWith("_id") || column.endsWith(".id")) ? column.substring(0, column.length() - 3) : column);
        }

        return tableName + INDEX_NAME_SANITIZER.matcher(indexName.toString()).replaceAll("_");
    }

    /**
     * Builds the child table's index name from the main one. The main table name is used as a
     * case-insensitive regex anchored at the start. If it matches, that prefix is replaced by the
     * child name; otherwise the child name and an underscore are prepended. Example: index
     * Order_store, main table order and child OrderArchive give OrderArchive_store, while index
     * idx_store gives OrderArchive_idx_store.
     */
    public static String newIndexNameForChildTable(@NotNull String mainIndexName, @NotNull String mainTableName, @NotNull String childTableName) {
        Pattern pattern = Pattern.compile("^" + mainTableName, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(mainIndexName);

        if (matcher.find()) {
            return matcher.replaceFirst(childTableName);
        } else {
            return childTableName + "_" + mainIndexName;
        }
    }

    /**
     * Изменяет тип указанной колонки указанной таблицы при условии, что эта колонка существует.
     * Если <code>notNull</code> - <b>true</b>, колонке устанавливается <b>NOT NULL</b>;
     * иначе для PostgreSQL ограничение <b>NOT NULL</b> снимается.
     */
    public static void alterColumnIfExists(@NotNull Connection connection, @NotNull String table, @NotNull String columnName, @NotNull String columnType, boolean notNull) {
        // Does nothing when the column is absent. PostgreSQL needs separate statements for the
        // type change and for nullability; MS SQL states both in one ALTER COLUMN.
        if (!columnExists(connection, table, columnName)) {
            return;
        }

        if (isPostgreSQL(connection)) {
            QueryBuilder changeTypeQuery =
                new QueryBuilder(String.format("ALTER TABLE %s ALTER COLUMN %s TYPE %s", table, columnName, columnType));

            changeTypeQuery.execute(connection);

            if (notNull) {
                QueryBuilder makeNotNullQuery =
                    new QueryBuilder(String.format("ALTER TABLE %s ALTER COLUMN %s SET NOT NULL", table, columnName));
                makeNotNullQuery.execute(connection);
            } else {
                QueryBuilder makeNullQuery =
                    new QueryBuilder(String.format("ALTER TABLE %s ALTER COLUMN %s DROP NOT NULL", table, columnName));
                makeNullQuery.execute(connection);
            }


        } else {
            // columnType is the method's own parameter, so appending NOT NULL does not affect the
            // caller's string. Without notNull, no nullability keyword is sent.
            if (notNull) {
                columnType += " NOT NULL";
            }

            QueryBuilder queryBuilder =
                new QueryBuilder(String.format("ALTER TABLE %s ALTER COLUMN %s %s", table, columnName, columnType));

            queryBuilder.execute(connection);
        }
    }

    /**
     * Если колонка с указанным именем отсутствует в заданной таблице, то создается колонка с указанным типом и
     * желаемым параметром {@code nullable}
     */
    public static void createColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column, @NotNull String type, boolean nullable) {
        // Skips an existing column entirely; createOrAlterColumn would alter it.
        if (!DBUtil.columnExists(connection, table, column)) {
            createOrAlterColumn(connection, table, column, type, nullable);
        }
    }

    /**
     * Добавляет колонку или, если она уже есть, изменяет её тип и допустимость NULL
     */
    public static void createOrAlterColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column, @NotNull String type, boolean nullable) {
        // Picks one of three shapes. A new column in either dialect gets ALTER TABLE t ADD c int
        // NULL, or NOT NULL. An existing column on MS SQL gets ALTER TABLE t ALTER COLUMN c int
        // NOT NULL. An existing column on PostgreSQL first gets a separate SET or DROP NOT NULL
        // statement, then ALTER TABLE t ALTER COLUMN c TYPE int.
        boolean columnExists = DBUtil.columnExists(connection, table, column);
        String columnOperation = columnExists ? "ALTER COLUMN" : "ADD";
        String typeOperation = (columnExists && isPostgreSQL(connection)) ? "TYPE " : "";

        QueryBuilder queryBuilder = new QueryBuilder(String.format("ALTER TABLE %s %s %s %s%s", table, columnOperation, column, typeOperation, type));

        // isPostgreSQL is queried again here. The nullability statement runs immediately, before
        // the type change built above.
        if (columnExists && isPostgreSQL(connection)) {
            new QueryBuilder(String.format("ALTER TABLE %s ALTER COLUMN %s %s NOT NULL", table, column, nullable ? "DROP" : "SET"))
                .execute(connection);
        } else {
            if (nullable) {
                queryBuilder.append(" NULL");
            } else {
                queryBuilder.append(" NOT NULL");
            }
        }

        queryBuilder.execute(connection);
    }

    /**
     * Если колонка отсутствует в таблице [table], то создаётся такая колонка с возможностью хранить null значения.
     */
    public static void createNullableColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column, @NotNull String type) {
        createColumn(connection, table, column, type, true);
    }

    /**
     * Если колонка с указанным именем отсутствует в заданной таблице, то создается колонка с указанным типом,
     * строкам с пустым значением присваивается {@code valueClause}, после чего допустимость NULL
     * колонки приводится к {@code nullable}
     */
    public static void fillColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column, @NotNull String type, boolean nullable, @Language("SQL") @NotNull String valueClause) {
        // Example: table t, column c and value clause 0 give UPDATE t SET c = 0 WHERE c IS NULL.
        // The clause is SQL, so it may refer to other columns.
        QueryBuilder updateExecutor = new QueryBuilder(String.format("UPDATE %s SET %s = %s WHERE %s IS NULL", table, column, valueClause, column));
        fillColumn(connection, table, column, type, nullable, updateExecutor);
    }


    /**
     * Если колонка с указанным именем отсутствует в заданной таблице, то создается колонка с указанным типом,
     * пока колонка допускает NULL, выполняется {@code updateExecutor}, после чего допустимость NULL
     * колонки приводится к {@code nullable}
     */
    public static void fillColumn(@NotNull Connection connection, @NotNull String table, @NotNull String column, @NotNull String type, boolean nullable, @NotNull QueryBuilder updateExecutor) {

        // A missing table is only logged, so callers can run this without checking first.
        if (!DBUtil.tableExists(connection, table)) {
            LOG.info.format("Table does not exist. Can not fill column. Table: %s, column: %s", table, column);
            return;
        }

        boolean columnExisted = DBUtil.columnExists(connection, table, column);

        if (!columnExisted) {
            // A new column is always created nullable, so existing rows can be filled before a NOT
            // NULL constraint is applied.
            createOrAlterColumn(connection, table, column, type, true);
        }

        // A new column counts as nullable without a metadata lookup.
        boolean wasNullable = !columnExisted || !DBUtil.isColumnNotNull(connection, table, column);

        // The update runs only while NULLs are possible; a column that is already NOT NULL is not
        // refilled.
        if (wasNullable) {
            updateExecutor.execute(connection);
        }

        // колонку меняем, только если её допустимость NULL отличается от нужной
        if (wasNullable != nullable) {
            // Examples: a new column with nullable false is created nullable, filled, then altered
            // to NOT NULL. An existing NOT NULL column with nullable true is not filled, only
            // relaxed. An existing NOT NULL column with nullable false is left alone.
            createOrAlterColumn(connection, table, column, type, nullable);
        }
    }

    /**
     * Удаляет дубликаты в указанной таблице.
     * @param partitionByColumns список название полей, строки с которыми одинаковыми считаем дублями
     * @param orderByDescColumns список название полей, по которым сортируем
     */
    public static void deleteDuplicates(@NotNull Connection connection, List<String> partitionByColumns, List<String> orderByDescColumns, @NotNull String table) {

        // A missing table or any missing column makes this a logged no-op instead of an SQL error.
        if (!DBUtil.tableExists(connection, table)) {
            LOG.info(String.format("Table %s does not exist. Can not delete duplicates from it.", table));
            return;
        }

        for (String column : Sets.union(Sets.newHashSet(partitionByColumns), Sets.newHashSet(orderByDescColumns))) {
            if (!DBUtil.columnExists(connection, table, column)) {
                LOG.warn.format("Table %s, Column %s does not exist. Failed to delete duplicates from it.", table, column);
                return;
            }
        }

        // Numbers the rows within each group of equal partition values, ordered by the order
        // columns descending, and deletes every row numbered above 1. So the row with the highest
        // ordering values in each group survives. Deleting through the CTE name is T-SQL syntax.
        String sqlQuery =
            "WITH c AS (                                                    \n"
            + "  SELECT row_number() OVER(PARTITION BY %s                     \n"
            + "                           ORDER BY %s) AS rn                  \n"
            + "  FROM %s)                                                     \n"
            + "DELETE c                                                       \n"
            + "WHERE rn > 1";

        // Example: partition by [name] and order by [updated] on table t give PARTITION BY name
        // ORDER BY updated DESC ... FROM t.
        String query = String.format(sqlQuery,
                                getColumnsList(partitionByColumns, false),
                                getColumnsList(orderByDescColumns, true),
                                table);

        // Runs through prepareAndExecute with no arguments, so it gets the savepoint handling and
        // the error wrapping.
        DBUtil.prepareAndExecute(connection, query);
    }

    /**
     * Joins column names with commas, each followed by DESC when desc is set: [a, b] gives a DESC,
     * b DESC. An empty list gives an empty string.
     */
    @NotNull
    private static String getColumnsList(List<String> columns, boolean desc) {
        if (!columns.isEmpty()) {
            StringBuilder sb = new StringBuilder(columns.get(0));
            if (desc) {
                sb.append(" DESC");
            }

            for (int i=1; i<columns.size(); i++) {
                sb.append(", ").append(columns.get(i));
                if (desc) {
                    sb.append(" DESC");
                }
            }

            return sb.toString();
        }
        return "";
    }

    /**
     * Replaces each {key} placeholder with its supplier's value. The key is placed inside a regex,
     * and the value is used as a regex replacement, so $ and backslash in the value act as
     * replacement syntax. Example: SELECT * FROM {t} with t supplying store gives SELECT * FROM
     * store. Every supplier is called once, even if its placeholder is absent.
     */
    public static String replaceStrings(String text, Map<String, Supplier<String>> replaceMap) {
        String result = text;
        for (Map.Entry<String, Supplier<String>> entry : replaceMap.entrySet()) {
            result = result.replaceAll("\\{"+entry.getKey()+"\\}", entry.getValue().get());
        }
        return result;
    }

    @Nullable
    public static Guid getGuid(@NotNull ResultSet rs, @NotNull String columnLabel, @NotNull Connection connection) throws SQLException {
        // findColumn turns the label into an index and throws for an unknown label.
        return getGuid(rs, rs.findColumn(columnLabel), connection);
    }

    @Nullable
    public static Guid getGuid(@NotNull ResultSet rs, int index, @NotNull Connection connection) throws SQLException {
        // PostgreSQL returns the uuid column as a java.util.UUID, and a SQL NULL gives null here.
        // MS SQL returns the uniqueidentifier as raw bytes, which Guid.fromByteArray turns back
        // into a Guid, the reverse of setArg.
        if (isPostgreSQL(connection)) {
            UUID uuid = (UUID) rs.getObject(index);

            if (uuid == null) {
                return null;
            }

            return Guid.parseUUID(uuid);

        } else {
            byte[] bytes = rs.getBytes(index);
            return Guid.fromByteArray(bytes);
        }
    }

    @Nullable
    public static Integer getInteger(@NotNull ResultSet rs, @NotNull String columnLabel) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull, checked right after the read, tells a stored
        // 0 from NULL.
        int result = rs.getInt(columnLabel);
        return rs.wasNull() ? null : result;
    }

    @Nullable
    public static Integer getInteger(@NotNull ResultSet rs, int index) throws SQLException {
        // Same NULL handling as the label overload, by column index.
        int result = rs.getInt(index);
        return rs.wasNull() ? null : result;
    }

    /**
     * Supplies a new connection to the runner methods, which close it when the task finishes.
     */
    @FunctionalInterface
    public interface ConnectionCreator {
        Connection create() throws SQLException;
    }

    /**
     * A task that receives a connection it does not own; it may throw any exception.
     */
    @FunctionalInterface
    public interface ThrowableRunnableWithConnection {
        void run(@NotNull Connection connection) throws Exception;
    }

    /**
     * Value-returning counterpart of ThrowableRunnableWithConnection.
     */
    @FunctionalInterface
    public interface CallableWithConnection<T> {
        T call(@NotNull Connection connection) throws Exception;
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions; used with a connection the caller
     * already holds.
     */
    @FunctionalInterface
    public interface ThrowableRunnable {
        void run() throws Exception;
    }

    @NotNull
    public static List<String> getSchemas(@NotNull Connection connection) {
        // Lists the non-system schema names for the dialect, in whatever order the query returns
        // them.
        List<String> schemas = new ArrayList<>();
        String sql;

        if (DBUtil.isPostgreSQL(connection)) {
            // PostgreSQL excludes the catalog schemas, and excludes the per-session toast and temp
            // schemas by prefix.
            sql =
                "SELECT schema_name                                             \n"
              + "  FROM information_schema.schemata                             \n"
              + " WHERE schema_name NOT IN ('information_schema', 'pg_catalog') \n"
              + "   AND schema_name NOT LIKE 'pg_toast%'                        \n"
              + "   AND schema_name NOT LIKE 'pg_temp%'                           ";

        } else {
            // MS SQL excludes the fixed database-role schemas, guest, INFORMATION_SCHEMA and sys.
            sql =
                "SELECT schema_name                                             \n"
              + "  FROM information_schema.schemata                             \n"
              + " WHERE schema_name NOT IN (                                    \n"
              + "  'db_accessadmin', 'db_backupoperator', 'db_datareader',      \n"
              + "  'db_datawriter', 'db_ddladmin', 'db_denydatareader',         \n"
              + "  'db_denydatawriter', 'db_owner', 'db_securityadmin',         \n"
              + "  'guest', 'INFORMATION_SCHEMA', 'sys'                         \n"
              + ")                                                                ";
        }

        // The statement and result set are closed together by try-with-resources, and SQL errors
        // are rethrown unchecked.
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {

            while (rs.next()) {
                String schemaName = rs.getString("schema_name");
                schemas.add(schemaName);
            }

        } catch (SQLException e) {
            throw RestoException.rethrow(e);
        }

        return schemas;
    }
}
