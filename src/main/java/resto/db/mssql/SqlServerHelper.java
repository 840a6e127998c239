/*
 * Runs vendor-specific SQL for database administration on SQL Server and PostgreSQL: creating,
 * attaching, restoring and dropping databases, switching user modes and snapshot isolation,
 * shrinking files, rebuilding tables or indexes, finding and ending server sessions, applying
 * per-connection language, date format and timeout settings, and classifying SQLExceptions. Each
 * method picks a dialect in one of two ways: from the vendor in RestoCoreProperties, looked up
 * through RestoServiceLocator, or by inspecting the connection with DBUtil.isPostgreSQL. Most SQL
 * Server-only methods log and return early on another vendor, while a few throw instead.
 * Statements are built as text with the database name inserted and run through QueryBuilder or
 * DBUtil.execute. No mutable state is kept, and every method works on the connection it is given,
 * except shrinkDb, which opens its own.
 */
package resto.db.mssql;

import com.google.common.collect.Lists;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.postgresql.util.PSQLException;

import resto.RestoException;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.DbVendor;
import resto.db.QueryBuilder;
import resto.db.datasource.RestoDataSource;
import resto.db.maintenance.DBFileType;
import resto.db.upgrade.CyclicKeyDayPredicate;
import resto.db.upgrade.IndexesHelper;
import resto.db.upgrade.RebuildIndexInfo;
import resto.db.upgrade.TableUsageInfo;
import resto.utils.Exceptions;
import resto.utils.FileUtil;
import resto.utils.exceptions.RepeatExceptionHolder;
import resto.utils.log4j.RestoLogger;

/**
 * Static-only holder; the private constructor below prevents instances.
 */
public final class SqlServerHelper {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * One %s, filled by isReadCommittedSnapshotOn with the database name inside single quotes; the
     * selected column is read back as a boolean.
     */
    public static final String SELECT_IS_READ_COMMITTED_SHAPSHOT_ON =
            "SELECT is_read_committed_snapshot_on " +
                    "FROM sys.databases " +
                    "WHERE name= '%s'";

    /**
     * Takes the bracketed database name; enableReadCommittedSnapshot runs it before the
     * READ_COMMITTED_SNAPSHOT statement, while the database is in single-user mode.
     */
    public static final String SET_ALLOW_SNAPSHOT_ISOLATION_ON =
            "ALTER DATABASE [%s] SET ALLOW_SNAPSHOT_ISOLATION ON";

    /**
     * WITH NO_WAIT makes SQL Server fail the change at once rather than wait for other sessions,
     * which is why single-user mode is set before it runs.
     */
    public static final String SET_READ_COMMITTED_SNAPSHOT_ON =
            "ALTER DATABASE [%s] SET READ_COMMITTED_SNAPSHOT ON WITH NO_WAIT";

    /**
     * Run only by disableAutoShrink, and only when the core properties ask for it.
     */
    public static final String SET_AUTO_SHRINK_OFF =
            "ALTER DATABASE [%s] SET AUTO_SHRINK OFF WITH NO_WAIT";

    /**
     * Used with matches(), so the surrounding .* let the phrase sit anywhere in the message;
     * without the DOTALL flag, '.' does not cross line terminators, so the phrase must share a
     * line with the whole message.
     */
    private static final Pattern DB_ERROR_SUSPECT_PATTERN = Pattern.compile(".*It has been marked SUSPECT by recovery.*");

    private SqlServerHelper() {
    }

    /**
     * Replaces each whitespace character and each hyphen with one underscore, with no collapsing:
     * "My Db-1" becomes "My_Db_1" and "a  b" (two spaces) becomes "a__b".
     */
    public static String normalizeString(@NotNull String str) {
        return str.replaceAll("[\\s\\-]", "_");
    }

    /**
     * Chooses the catalog from the connection rather than the configured vendor; on PostgreSQL the
     * parameter is cast to name to match the datname column type.
     */
    public static boolean dbExists(Connection conn, String databaseName) {
        QueryBuilder query;
        if (DBUtil.isPostgreSQL(conn)) {
            query = new QueryBuilder("SELECT 1 FROM pg_database WHERE datname = ?::name", databaseName);
        } else {
            query = new QueryBuilder("SELECT 1 FROM sysdatabases WHERE name = ?", databaseName);
        }
        // 0 is passed as the fallback result, so when no row matches the value compares below 1
        // and the method returns false.
        return query.uniqueResult(conn, 0) >= 1;
    }

    /**
     * @return current db vendor from the core properties
     */
    public static DbVendor getDbVendor() {
        // Every vendor check in this class goes through here, so RestoCoreProperties must be
        // obtainable from RestoServiceLocator before any of these methods run.
        return RestoServiceLocator.get(RestoCoreProperties.class).getDbVendor();
    }

    /**
     * The connection must point at another database, such as master, because neither server drops
     * the database a session is currently using. Preparation steps are best-effort and only logged
     * on failure, while a failing DROP propagates to the caller.
     */
    public static void dropDatabase(Connection masterConnection, String databaseName) {

        LOG.warn.stacktrace(RestoException.format("WARNING! Will perform DROP DATABASE \"%s\"", databaseName));

        if (DBUtil.isPostgreSQL(masterConnection)) {
            // try to terminate all connections to the db and then drop it
            try {
                // Ends every other session on the database; pg_backend_pid() is excluded so the
                // master connection does not terminate itself. Only RuntimeException is caught,
                // after which the drop is still attempted.
                DBUtil.execute(masterConnection,
                        "SELECT PG_TERMINATE_BACKEND(pid)      \n" +
                                "  FROM pg_stat_activity               \n" +
                                " WHERE datname='" + databaseName + "' \n" +
                                "   AND pid <> pg_backend_pid()        \n"
                );
            } catch (RuntimeException e) {
                LOG.warn.format(e, "Cannot terminate connection with database '%s'. Database deletion will probably fail.", databaseName);
            }
            // PostgreSQL refuses to drop a database that still has sessions, so this fails if the
            // termination above did not take effect.
            DBUtil.execute(masterConnection, "DROP DATABASE \"" + databaseName + "\"");
        } else {
            // try to set deadlock priority high for the connection before dropping
            try {
                // A high deadlock priority makes this session less likely to be picked as the
                // deadlock victim during the following statements.
                DBUtil.execute(masterConnection, "SET DEADLOCK_PRIORITY HIGH");
            } catch (Exception e) {
                LOG.warn.format(e, "Cannot set deadlock priority high");
            }
            try {
                // Removes the database's backup history rows in msdb; each preparation has its own
                // try so one failure does not skip the others.
                DBUtil.execute(masterConnection, "EXEC msdb.dbo.sp_delete_database_backuphistory @database_name = N'" + databaseName + "'");
            } catch (Exception e) {
                LOG.warn.format(e, "Cannot delete database backup history");
            }
            try {
                // ROLLBACK IMMEDIATE disconnects other sessions and rolls back their open
                // transactions, so they cannot block the DROP below.
                DBUtil.execute(masterConnection, "ALTER DATABASE [" + databaseName + "] SET SINGLE_USER WITH ROLLBACK IMMEDIATE");
            } catch (Exception e) {
                LOG.warn.format(e, "Cannot set database to single user mode");
            }
            // Not wrapped in a try, so any error here reaches the caller.
            DBUtil.execute(masterConnection, "DROP DATABASE [" + databaseName + "]");
        }
    }

    /**
     * Sets database available for use by all users (restores multi-user mode).
     *
     * @param connection   connection to master database
     * @param databaseName database name (surrounded by square brackets) to execute "ALTER" on
     * @return true when successful, false otherwise
     */
    public static boolean setMultiUserMode(Connection connection, String databaseName) {
        // A vendor other than SQL Server throws here, while a failing ALTER is only logged and
        // reported as false. The square brackets are added by this method around databaseName.
        if (getDbVendor() != DbVendor.MSSQL) {
            throw RestoException.format("Failed to run setMultiUserMode. This operation supported only on MSSQL.");
        }
        try {
            DBUtil.execute(connection, "ALTER DATABASE [" + databaseName + "] SET MULTI_USER");
            return true;
        } catch (Exception e) {
            LOG.error.format(e, "Failed to set multiuser mode");
            return false;
        }
    }

    /**
     * Sets database available for use only by one user (sets single-user mode).
     *
     * @param connection        connection to master database
     * @param databaseName      database name (surrounded by square brackets) to execute "ALTER" on
     * @param rollbackImmediate if true, will not wait for connections to finish and will rollback them
     * @return true when successful, false otherwise
     */
    public static boolean setSingleUserMode(Connection connection, String databaseName, boolean rollbackImmediate) {
        // A vendor other than SQL Server throws; SQL errors are logged and returned as false.
        if (getDbVendor() != DbVendor.MSSQL) {
            throw RestoException.format("Failed to run setSingleUserMode. This operation supported only on MSSQL.");
        }
        try {
            // Without the ROLLBACK IMMEDIATE clause, the ALTER waits until other sessions release
            // the database.
            String sql = "ALTER DATABASE [" + databaseName + "] SET SINGLE_USER";
            if (rollbackImmediate) {
                sql += " WITH ROLLBACK IMMEDIATE";
            }
            DBUtil.execute(connection, sql);
            return true;
        } catch (Exception e) {
            LOG.error.format(e, "Failed to set single user mode");
            return false;
        }
    }

    public static void attachDatabase(@NotNull Connection conn, @NotNull String databaseName,
                                      @NotNull File mdfPath, @NotNull File ldfPath) {
        // On other vendors this only logs at debug level and returns, so callers get no signal
        // that nothing was attached.
        if (getDbVendor() != DbVendor.MSSQL) {
            LOG.debug("Unable to run attachDatabase. This operation supported only on MSSQL.");
            return;
        }

        LOG.info("Attaching database " + databaseName + " with " + mdfPath + " and " + ldfPath);

        // FOR ATTACH reuses existing files instead of creating new ones; the data file is listed
        // first and the log file second, and File.getPath passes the paths exactly as given,
        // relative or absolute.
        DBUtil.execute(conn,
                "CREATE DATABASE [" + databaseName + "] ON   \n" +
                        "( FILENAME = N'" + mdfPath.getPath() + "' ),\n" +
                        "( FILENAME = N'" + ldfPath.getPath() + "' ) \n" +
                        " FOR ATTACH                                 \n");
    }

    /**
     * Create a new, empty database
     */
    public static void createNewDatabase(Connection conn, String databaseName, @Nullable File mdfFile, @Nullable File ldfFile) {
        // Chooses the dialect from the configured vendor, not from the connection. On PostgreSQL
        // the file arguments are ignored with a warning. On SQL Server they become the primary
        // data file and the log file.
        RestoCoreProperties properties = RestoServiceLocator.get(RestoCoreProperties.class);
        QueryBuilder sql;
        if (properties.getDbVendor() == DbVendor.POSTGRES) {
            String collate = properties.getNewDbCollationPostgres();
            // An empty collation adds no clause; a value such as ru_RU.UTF-8 yields "
            // LC_COLLATE='ru_RU.UTF-8' LC_CTYPE='ru_RU.UTF-8'", setting both to the same locale.
            String collateClause = collate.isEmpty() ? "" : String.format(" LC_COLLATE='%s' LC_CTYPE='%s'", collate, collate);
            // template0 is used because PostgreSQL only accepts an encoding or locale different
            // from the template's when copying template0; CONNECTION LIMIT=-1 means no limit.
            sql = new QueryBuilder(String.format("CREATE DATABASE \"%s\" WITH ENCODING='UTF8'%s TEMPLATE=template0 CONNECTION LIMIT=-1",
                    databaseName, collateClause));
            if (mdfFile != null) {
                LOG.warn.format("This operation supported only on MSSQL: mdfFile = %s", mdfFile);
            }
            if (ldfFile != null) {
                LOG.warn.format("This operation supported only on MSSQL: ldfFile = %s", ldfFile);
            }
        } else {
            // Parent directories are created first because SQL Server does not create missing
            // folders for database files.
            if (mdfFile != null) {
                createDirFor(mdfFile);
            }
            if (ldfFile != null) {
                // log file
                createDirFor(ldfFile);
            }
            // With both files, the text reads "CREATE DATABASE [X] ON PRIMARY" followed by "( NAME
            // = N'X', FILENAME = N'...', SIZE = nKB, FILEGROWTH = mKB )", then "LOG ON" with
            // logical name X_log and the same sizes from the properties.
            sql = new QueryBuilder(String.format("CREATE DATABASE [%s]", databaseName));
            if (mdfFile != null) {
                sql.append(" ON PRIMARY \n");
                sql.append(String.format("( NAME = N'%s', FILENAME = N'%s', SIZE = %sKB, FILEGROWTH = %sKB )\n", databaseName, mdfFile, properties.getInitialFileSizeKb(), properties.getFileGrowthSizeKb()));
            }
            if (ldfFile != null) {
                sql.append(" LOG ON \n");
                sql.append(String.format("( NAME = N'%s_log', FILENAME = N'%s', SIZE = %sKB, FILEGROWTH = %sKB )",
                        databaseName, ldfFile, properties.getInitialFileSizeKb(), properties.getFileGrowthSizeKb()));
            }
            // COLLATE is appended last, after any file clauses; an empty property leaves the
            // server default collation.
            if (!properties.getNewDbCollationMssql().isEmpty()) {
                sql.append(" COLLATE " + properties.getNewDbCollationMssql());
            }
        }
        LOG.info("Executing database creation statement: " + sql);
        // PostgreSQL cannot run CREATE DATABASE inside a transaction block, so the caller's
        // connection must be in auto-commit mode there.
        sql.executeUpdate(conn);
    }

    /**
     * Works in two steps. RESTORE FILELISTONLY first reads the logical names of the data file
     * (Type D) and the log file (Type L) inside the backup. RESTORE DATABASE ... WITH MOVE then
     * places those files at mdfFile and logFile. REPLACE overwrites any existing database of that
     * name. If the backup lists several files of one type, the last row read wins.
     */
    public static void restoreDemoDatabaseBak(Connection conn, String databaseName, File bakFile, File mdfFile, File logFile) {
        createDirFor(mdfFile);
        createDirFor(logFile);

        LOG.info("Listing files in backup");
        // The holders let the result-set callback pass values out of the lambda, which can only
        // capture effectively final locals.
        AtomicReference<String> logFileName = new AtomicReference<>();
        AtomicReference<String> dataFileName = new AtomicReference<>();
        // The absolute, canonical path is sent because the server resolves the path itself, not
        // against this JVM's working directory; single quotes are doubled so the path stays inside
        // the T-SQL string literal.
        String canonicalPath = FileUtil.tryGetCanonicalPath(new File(bakFile.getAbsolutePath()));
        String fileNamesQuery = "RESTORE FILELISTONLY FROM DISK = '" + StringUtils.replace(canonicalPath, "'", "''") + "'";
        if (LOG.isInfoEnabled()) {
            LOG.info("Executing: " + fileNamesQuery);
        }
        new QueryBuilder(fileNamesQuery).executeQuery(conn, rs -> {
            while (rs.next()) {
                String fileType = rs.getString("Type");
                String fileName = rs.getString("LogicalName");
                if ("D".equals(fileType)) {
                    dataFileName.set(fileName);
                } else if ("L".equals(fileType)) {
                    logFileName.set(fileName);
                }
            }
        });
        // Both logical names are required before restoring; a missing one throws before any
        // RESTORE DATABASE is sent.
        if (dataFileName.get() == null) {
            throw RestoException.format("Can't determine dataFileName");
        }
        if (logFileName.get() == null) {
            throw RestoException.format("Can't determine logFileName");
        }

        LOG.info("Restoring database backup from " + bakFile + " to database " + databaseName);

        // The paths get their quotes doubled, but the logical names read from the backup are
        // inserted as returned.
        String restoreQuery = "RESTORE DATABASE [" + databaseName + "]\n" +
                "FROM DISK = '" + StringUtils.replace(FileUtil.tryGetCanonicalPath(bakFile), "'", "''") + "'\n" +
                "WITH MOVE '" + dataFileName.get() + "' TO '" + StringUtils.replace(mdfFile.getPath(), "'", "''") + "',\n" +
                "MOVE '" + logFileName.get() + "' TO '" + StringUtils.replace(logFile.getPath(), "'", "''") + "',\n" +
                "REPLACE;";
        if (LOG.isInfoEnabled()) {
            LOG.info("Executing: " + restoreQuery);
        }
        new QueryBuilder(restoreQuery).execute(conn);
    }

    /**
     * A file with no parent directory, or whose directory already exists, needs nothing; if mkdirs
     * reports false, an exception names the directory.
     */
    private static void createDirFor(File file) {
        File dbDir = file.getParentFile();
        if (dbDir != null && !dbDir.exists()) {
            boolean created = dbDir.mkdirs();
            if (!created) {
                throw RestoException.format("Cannot create directory for database data: %s", dbDir.getAbsolutePath());
            }
        }
    }

    /**
     * Check if this is transaction log is full error.
     */
    public static boolean isTransactionLogIsFullError(SQLException sqlException) {
        // Checks the vendor error code only, not the SQLState or the connection's vendor.
        return sqlException.getErrorCode() == 9002;
    }

    /**
     * Check if error is related to DB schema mismatch
     */
    public static boolean isSchemaError(SQLException sqlException) {
        // A null SQLState counts as no schema error; otherwise any state beginning with "S00" or
        // "42S" matches.
        final String sqlState = sqlException.getSQLState();
        return sqlState != null &&
                (sqlState.startsWith("S00") || sqlState.startsWith("42S"));
    }

    /**
     * Returns true if failed due to a deadlock
     */
    public static boolean isDeadlockError(SQLException sqlException) {
        // A PostgreSQL driver exception matches only SQLState 40P01, so a PostgreSQL 40001 is not
        // counted. Any other driver matches SQLState 40001, or error code 1205 when the configured
        // vendor is SQL Server.
        if (sqlException instanceof PSQLException) {
            return "40P01".equals(sqlException.getSQLState());
        } else {
            return (getDbVendor() == DbVendor.MSSQL && sqlException.getErrorCode() == 1205) || "40001".equals(sqlException.getSQLState());
        }
    }

    /**
     * Check connection error codes
     */
    public static boolean isConnectionError(SQLException sqlException) {
        // Any one of three tests suffices: the exact pool message, an SQLState in class 08 (for
        // example "08S01"), or an exception of type SQLTimeoutException.
        return (sqlException.getMessage() != null && sqlException.getMessage().equals("Connections could not be acquired from the underlying database!"))
                || (sqlException.getSQLState() != null && sqlException.getSQLState().startsWith("08"))
                || (sqlException instanceof SQLTimeoutException);
    }

    public static boolean isDbSuspectError(SQLException sqlException) {
        // A null message never matches.
        String message = sqlException.getMessage();
        return message != null && DB_ERROR_SUSPECT_PATTERN.matcher(message).matches();
    }

    /**
     * Lists current database files
     */
    public static List<String> listFiles(Connection connection, String databaseName) {
        // On other vendors this returns Collections.emptyList(), which cannot be modified, while
        // SQL Server returns a new mutable list.
        if (getDbVendor() != DbVendor.MSSQL) {
            LOG.trace("Unable to run listFiles. This operation supported only on MSSQL.");
            return Collections.emptyList();
        }

        List<String> files = Lists.newArrayList();
        // ORDER BY type puts row data files (type 0) before log files (type 1), which the two
        // getters below rely on; an unknown name makes the subquery NULL and yields no rows.
        new QueryBuilder("SELECT type_desc, physical_name " +
                " FROM sys.master_files " +
                "WHERE database_id=( " +
                "SELECT database_id " +
                "FROM sys.databases " +
                "WHERE name=?" +
                ") ORDER BY type", databaseName).executeQuery(connection, resultSet -> {
            while (resultSet.next()) {
                // Only physical_name, column 2, is collected; type_desc is selected but not read.
                String name = resultSet.getString(2);
                files.add(name);
            }
        });
        return files;
    }

    /**
     * Returns main database file for the current database
     */
    @Nullable
    public static File getDatabaseDataFile(Connection connection, String databaseName) {
        List<String> files = listFiles(connection, databaseName);
        // Takes the first path, a row data file by the ordering in listFiles; null when nothing is
        // listed, including on every vendor other than SQL Server.
        return files.isEmpty() ? null : new File(files.get(0));
    }

    /**
     * Returns database transaction log file for the current database
     */
    @Nullable
    public static File getDatabaseLogFile(Connection connection, String databaseName) {
        List<String> files = listFiles(connection, databaseName);
        // Takes the entry at index 1 of the ordered list, and returns null when fewer than two
        // paths come back.
        return files.size() > 1 ? new File(files.get(1)) : null;
    }

    /**
     * Returns size in megabytes of the used data of the database data files
     */
    public static long getUsedDatabaseDataFileSize(Connection connection, String databaseName) {
        // Returns 0 on other vendors instead of throwing.
        if (getDbVendor() != DbVendor.MSSQL) {
            LOG.trace("Unable to run used data files size. This operation supported only on MSSQL.");
            return 0;
        }

        // SpaceUsed counts 8 KB pages, and 128 pages make 1 MB, so a file with 25600 used pages
        // adds 200. Each file is rounded before summing. dbo.sysfiles belongs to the connection's
        // current database, while the subquery filters by DB_ID(?), so the connection should be
        // using databaseName for the file ids to line up.
        Number result = (Number) new QueryBuilder("SELECT SUM(CONVERT(                                             \n" +
                "       INT, round(fileproperty(a.name, 'SpaceUsed')/128.0,0)))  \n" +
                "  FROM dbo.sysfiles a                                           \n" +
                " WHERE a.fileid IN (                                            \n" +
                "         SELECT f.file_id                                       \n" +
                "           FROM sys.master_files f                              \n" +
                "      LEFT JOIN sys.databases d                                 \n" +
                "             ON d.database_id = f.database_id                   \n" +
                "          WHERE f.database_id = DB_ID(?)                        \n" +
                "            AND f.type_desc = 'ROWS'                            \n" +
                ")                                                               \n", databaseName).uniqueResultStrict(connection);
        return result.longValue();
    }

    /**
     * Returns file name for the current database
     *
     * @return file name for type
     */
    public static String getFileName(DBFileType type, Connection connection) {
        // sys.database_files describes the connection's current database, so the name returned
        // depends on which database the connection is using, not on any argument.
        return (String) new QueryBuilder("SELECT name                \n" +
                "  FROM sys.database_files  \n" +
                " WHERE type=?              \n", type.getType()).uniqueResultStrict(connection);
    }

    /**
     * Try to enable transaction isolation mode "read committed snapshot"
     * if it is enabled in the core properties and not enabled yet.
     *
     * @param connection connection to SqlServer
     */
    public static void enableReadCommittedSnapshot(Connection connection, String databaseName) {
        // Returns early in three cases, in order: another vendor, the property disabled, or the
        // mode already on. Otherwise it switches to single user with immediate rollback so the two
        // NO_WAIT changes do not fail on other sessions. It then restores multi-user access.
        if (getDbVendor() != DbVendor.MSSQL) {
            LOG.debug("Skipping to enableReadCommittedSnapshot. This operation supported only on MSSQL");
            return;
        }
        RestoCoreProperties properties = RestoServiceLocator.get(RestoCoreProperties.class);
        if (!properties.shouldEnableReadCommittedSnapshot()) {
            LOG.debug("Setting ReadCommittedSnapshot mode skipped.");
            return;
        }

        if (isReadCommittedSnapshotOn(connection, databaseName)) {
            LOG.debug("Db is already in ReadCommittedSnapshot mode.");
            return;
        }
        LOG.debug("Setting on ReadCommittedSnapshot mode...");
        setSingleUserMode(connection, databaseName, true);
        try {
            DBUtil.execute(connection, String.format(SET_ALLOW_SNAPSHOT_ISOLATION_ON, databaseName));
            DBUtil.execute(connection, String.format(SET_READ_COMMITTED_SNAPSHOT_ON, databaseName));
        } finally {
            setMultiUserMode(connection, databaseName);
        }
        LOG.debug("ReadCommittedSnapshot mode enabled.");
    }

    public static void disableAutoShrink(Connection connection, String databaseName) {
        if (getDbVendor() != DbVendor.MSSQL) {
            LOG.debug("Skipping to disableAutoShrink. This operation supported only on MSSQL");
            return;
        }

        RestoCoreProperties properties = RestoServiceLocator.get(RestoCoreProperties.class);
        // Nothing is logged when the property is off; the ALTER simply is not sent.
        if (properties.shouldDisableAutoShrink()) {
            new QueryBuilder(String.format(SET_AUTO_SHRINK_OFF, databaseName)).execute(connection);
        }
    }

    /**
     * Tries to shrink database by using SHRINKFILE
     */
    public static void shrinkDb() throws Exception {
        if (getDbVendor() != DbVendor.MSSQL) {
            LOG.warn.format("Unable to run shrinkDb. This operation supported only on MSSQL");
            return;
        }
        // Opens its own master connection, closed by try-with-resources; the file name is looked
        // up on that same connection, so both the lookup and the shrink act on its current
        // database.
        try (Connection c = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
            dbccShrinkFile(c, getFileName(DBFileType.DB, c));
        }
    }

    /**
     * Tries to shrink specified file using DBCC SHRINKFILE command
     *
     * @param c        db connection
     * @param fileName file name to shrink
     */
    public static void dbccShrinkFile(@NotNull Connection c, @NotNull String fileName) {
        if (getDbVendor() != DbVendor.MSSQL) {
            LOG.warn.format("Unable to run dbccShrinkFile. This operation supported only on MSSQL");
            return;
        }
        LOG.info(String.format("Shrinking DB log %s", fileName));
        // The file name is inserted unquoted, and with no target size DBCC SHRINKFILE shrinks the
        // file toward its default size.
        new QueryBuilder(String.format("DBCC SHRINKFILE(%s)", fileName)).execute(c);
    }

    public static void disableAutoClose(Connection connection, String databaseName) {
        if (getDbVendor() != DbVendor.MSSQL) {
            LOG.debug("Skipping to run disableAutoClose. This operation supported only on MSSQL.");
            return;
        }
        // WITH NO_WAIT makes the change fail immediately if other sessions would have to finish
        // first.
        new QueryBuilder(String.format("ALTER DATABASE [%s] SET AUTO_CLOSE OFF WITH NO_WAIT", databaseName)).execute(connection);
        LOG.debug("auto_close mode disabled.");
    }

    private static boolean isReadCommittedSnapshotOn(Connection connection, String databaseName) {
        // false is the fallback when sys.databases has no row of that name, so an unknown database
        // reads as not enabled.
        return new QueryBuilder(String.format(SELECT_IS_READ_COMMITTED_SHAPSHOT_ON, databaseName)).
                uniqueResult(connection, false);
    }

    /**
     * Runs only on PostgreSQL, on the user connection in auto-commit mode. A positive divider
     * keeps the tables that pass CyclicKeyDayPredicate for today's date; zero or less rebuilds
     * every table at least minSizeBytes large. Any exception is logged as a warning and not
     * rethrown.
     */
    public static void performRebuildTables(int divider, int minSizeBytes, int durationLimitSoftSec) {
        if (getDbVendor() != DbVendor.POSTGRES) {
            LOG.warn.format("Unable to run performRebuildTables. This operation supported only on PostgreSQL.");
            return;
        }
        try {
            DBUtil.runInAutoCommitMode(RestoDataSource.USER_CONNECTION, connection -> {
                List<TableUsageInfo> allTables = IndexesHelper.getExistingTablesUsage(connection, minSizeBytes);
                // The predicate is rebuilt with LocalDate.now() on each call, so which tables are
                // chosen depends on the day the method runs.
                if (divider > 0) {
                    List<TableUsageInfo> someTables =
                            allTables.stream().filter(
                                    new CyclicKeyDayPredicate(divider, LocalDate.now())).collect(Collectors.toList());
                    LOG.info.format("Rebuilding only %d of %d tables (divider = %d, duration limit = %s)",
                            someTables.size(), allTables.size(), divider,
                            formatRebuildDuration(durationLimitSoftSec));
                    IndexesHelper.rebuildTables(connection, someTables, durationLimitSoftSec);
                } else {
                    LOG.info.format("Rebuilding all %d tables (divider = %d, duration limit = %s)",
                            allTables.size(), divider, formatRebuildDuration(durationLimitSoftSec));
                    IndexesHelper.rebuildTables(connection, allTables, durationLimitSoftSec);
                }
            });
        } catch (Exception e) {
            LOG.warn.format(e, "Error rebuilding tables");
        }
    }

    /**
     * Mirrors performRebuildTables for SQL Server indexes, using the fragmentation list filtered
     * by minSizeBytes, the same divider and day selection, and the same warning-only failure
     * handling.
     */
    public static void performRebuildIndexes(int divider, int minSizeBytes, int durationLimitSoftSec) {
        if (getDbVendor() != DbVendor.MSSQL) {
            LOG.warn.format("Unable to run performRebuildIndexes. This operation supported only on MSSQL.");
            return;
        }
        try {
            DBUtil.runInAutoCommitMode(RestoDataSource.USER_CONNECTION, connection -> {
                List<RebuildIndexInfo> allIndexes = IndexesHelper.getExistingIndexesFragmentation(connection, minSizeBytes);
                if (divider > 0) {
                    List<RebuildIndexInfo> someIndexes =
                            allIndexes.stream().filter(
                                    new CyclicKeyDayPredicate(divider, LocalDate.now())).collect(Collectors.toList());
                    LOG.info.format("Rebuilding only %d of %d indexes (divider = %d, duration limit = %s)",
                            someIndexes.size(), allIndexes.size(), divider,
                            formatRebuildDuration(durationLimitSoftSec));
                    IndexesHelper.rebuildIndexes(connection, someIndexes, durationLimitSoftSec);
                } else {
                    LOG.info.format("Rebuilding all %d indexes (divider = %d, duration limit = %s)",
                            allIndexes.size(), divider, formatRebuildDuration(durationLimitSoftSec));
                    IndexesHelper.rebuildIndexes(connection, allIndexes, durationLimitSoftSec);
                }
            });
        } catch (Exception e) {
            LOG.warn.format(e, "Error rebuilding indexes");
        }
    }

    private static String formatRebuildDuration(int durationLimitSoftSec) {
        // Only for log text: 0 prints "off", 900 prints "900 s", and any other value, negative
        // included, prints with " s".
        return durationLimitSoftSec == 0 ? "off" : String.format("%d s", durationLimitSoftSec);
    }

    /**
     * Gets SQL Server expression reading an xml path value from an xml column.
     * Sample : SqlServerHelper.getXmlXPathValue("Data", "RegisterState/ddUnSeat[last()]/GUESTCOUNT", "datetime")
     *
     * @return xml value expression
     */
    public static String getXmlXPathValue(String xmlColumnName, String xmlPath, String valueType) {
        // The javadoc sample yields CAST([Data] AS
        // xml).value('(/r/RegisterState/ddUnSeat[last()]/GUESTCOUNT)[1]', 'datetime'). The path is
        // always rooted at element r, and [1] is needed because value() requires a single node.
        return String.format("CAST([%s] AS xml).value('(/r/%s)[1]', '%s')", xmlColumnName, xmlPath, valueType);
    }

    public static String getDropViewIfExistsSql(String viewName) {
        // The name is used both as a string literal in the existence check and as a bracketed
        // identifier in DROP VIEW; no schema is given, so a view of that name in any schema of the
        // current database satisfies the check.
        return String.format("IF EXISTS (SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS%n" +
                " WHERE TABLE_NAME = '%s') DROP VIEW [%s]", viewName, viewName);
    }

    /**
     * Tries to get process ID of connection
     *
     * @return process id to kill or null
     */
    @Nullable
    public static Integer tryGetProcessId(Connection connection) {
        // Turns only IllegalStateException into null; other failures from the query still
        // propagate.
        try {
            return getProcessId(connection);
        } catch (IllegalStateException e) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("No process id is assigned to connection", e);
            }
            return null;
        }
    }

    /**
     * Returns process ID of connection
     *
     * @return process id to kill or throws exception
     * @throws IllegalStateException if no process is assigned to connection
     */
    public static int getProcessId(Connection connection) {
        // Returns the server-side session id (pg_backend_pid on PostgreSQL, @@SPID on SQL Server),
        // the value that isProcessExists and killAsync accept; a missing row, read through the
        // null fallback, becomes IllegalStateException.
        if (DBUtil.isPostgreSQL(connection)) {
            // for PostgreSQL get the PID of the session in the DB server
            Number number = new QueryBuilder("SELECT pg_backend_pid()").uniqueResult(connection, null);
            if (number == null) {
                throw Exceptions.illegalState("No process id is assigned to connection");
            }
            return number.intValue();
        } else {
            Number number = new QueryBuilder("SELECT @@SPID").uniqueResult(connection, null);
            if (number == null) {
                throw Exceptions.illegalState("No process id is assigned to connection");
            }
            return number.intValue();
        }
    }

    /**
     * Check if a process with the provided PID exists on the Server
     *
     * @return true if any, otherwise false
     */
    public static boolean isProcessExists(Connection connection, int processId) {
        // processId is an int, so formatting it straight into the SQL needs no quoting; the query
        // yields a row only when the session is listed.
        String sql = DBUtil.isPostgreSQL(connection) ?
                String.format("SELECT 1 FROM pg_stat_activity WHERE pid = %s LIMIT 1", processId) :
                String.format("SELECT TOP 1 1 FROM sys.sysprocesses WHERE spid = %s", processId);
        Number result = new QueryBuilder(sql).uniqueResult(connection, null);
        // Null is the fallback for no row, so a non-null result means the session is present.
        return result != null;
    }

    public static void killAsync(Connection connection, int processId) {
        if (DBUtil.isPostgreSQL(connection)) {
            // PostgreSQL binds the id as a parameter; SQL Server's KILL accepts only a literal
            // session id, so the id is appended to the text.
            new QueryBuilder("SELECT pg_terminate_backend(?)", processId).execute(connection);
        } else {
            DBUtil.execute(connection, "kill " + processId);
        }
    }

    /**
     * Both statements are session settings, so they affect only this connection. With "dmy", SQL
     * Server receives "SET DATEFORMAT dmy", while PostgreSQL receives the value inside double
     * quotes.
     */
    public static void setDateFormat(Connection connection, String dateFormat) {
        if (DBUtil.isPostgreSQL(connection)) {
            QueryBuilder queryBuilder = new QueryBuilder("SET DATESTYLE = \"" + dateFormat + "\"");
            queryBuilder.execute(connection);
        } else {
            QueryBuilder queryBuilder = new QueryBuilder("SET DATEFORMAT " + dateFormat);
            queryBuilder.execute(connection);
        }
    }

    /**
     * Uses the configured vendor rather than the connection's. An empty language or lc_messages
     * value skips that step. Language failures are logged, not thrown, while an unknown vendor
     * throws before the date format is applied.
     */
    public static void changeLanguage(@NotNull Connection connection, @NotNull RestoCoreProperties properties) {

        String dbLcMessages = properties.getDbLcMessages();
        String dbDefaultLanguage = properties.getDbDefaultLanguage();
        String dateFormat = properties.getDbDateFormat();

        switch (properties.getDbVendor()) {
            case MSSQL:
                try (Statement ps = connection.createStatement()) {
                    if (!dbDefaultLanguage.isEmpty()) {
                        ps.execute("SET LANGUAGE " + dbDefaultLanguage);
                    }
                } catch (SQLException e) {
                    // The first failure for a given value is logged as a warning; repeats of the
                    // same failure drop to trace level so they do not flood the log.
                    if (RepeatExceptionHolder.INSTANCE.isOccurredAgain(dbDefaultLanguage, e)) {
                        LOG.trace.format(e, "Cannot change the language of SQL Server: db-default-language=%s (repeated}", dbDefaultLanguage);
                    } else {
                        LOG.warn.format(e, "Cannot change the language of SQL Server: db-default-language=%s", dbDefaultLanguage);
                    }
                }
                break;
            case POSTGRES:
                if (!dbLcMessages.isEmpty()) {
                    try (Statement ps = connection.createStatement()) {
                        ps.execute("SET lc_messages TO '" + dbLcMessages + "'");
                    } catch (SQLException e) {
                        if (RepeatExceptionHolder.INSTANCE.isOccurredAgain(dbLcMessages, e)) {
                            LOG.trace.format(e, "Cannot change the language of PostgreSQL: db-lc-messages=%s (repeated}", dbLcMessages);
                        } else {
                            LOG.warn.format(e, "Cannot change the language of PostgreSQL: db-lc-messages=%s", dbLcMessages);
                        }
                    }
                }
                break;
            default:
                throw RestoException.format("Bad current vendor: %s", properties.getDbVendor());
        }

        // Applied after the language because SQL Server's SET LANGUAGE also resets the session
        // date format, which would otherwise override this setting; errors from setDateFormat are
        // not caught here.
        if (!dateFormat.isEmpty()) {
            setDateFormat(connection, dateFormat);
        }
    }

    /**
     * SQL Server is left untouched. On PostgreSQL a unitless value is read as milliseconds, so
     * 30000 sets a 30-second limit and 0 disables the limit. Failures are logged, first as a
     * warning and then at trace level, and an unknown vendor throws.
     */
    public static void setStatementTimeout(@NotNull Connection connection, @NotNull RestoCoreProperties properties) {
        int timeoutMs = properties.getDbDefaultStatementTimeoutMs();

        switch (properties.getDbVendor()) {
            case MSSQL:
                // statement timeout is not set for SQL Server
                break;
            case POSTGRES:
                try (Statement ps = connection.createStatement()) {
                    ps.execute("SET statement_timeout TO '" + timeoutMs + "'");
                } catch (SQLException e) {
                    if (RepeatExceptionHolder.INSTANCE.isOccurredAgain("statement_timeout", e)) {
                        LOG.trace.format(e, "Cannot change statement_timeout for PostgreSQL (repeated}");
                    } else {
                        LOG.warn.format(e, "Cannot change statement_timeout for PostgreSQL");
                    }
                }
                break;
            default:
                throw RestoException.format("Bad current vendor: %s", properties.getDbVendor());
        }
    }

}
