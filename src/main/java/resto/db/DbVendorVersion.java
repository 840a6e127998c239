/*
 * Reports the database server's vendor version string, computing it once per process and caching
 * it on a single shared instance. get() refuses to run until the RuntimeManager reports the server
 * started, then uses double-checked locking on INSTANCE so that only the first caller queries the
 * database. getSafe() wraps get() and turns both the startup check and any failure into a logged
 * warning and a null result. The query depends on the configured vendor: SQL Server reads two
 * values over a master connection, and PostgreSQL reads version() over the monitoring data source.
 */
package resto.db;

import java.sql.Connection;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.db.datasource.RestoDataSource;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlServerHelper;
import resto.utils.exceptions.EnumNotImplementedException;
import resto.utils.log4j.RestoLogger;

public class DbVendorVersion {

    private static final Pattern SPLIT_MSSQL_VERSION_PATTERN = Pattern.compile("[\r\n]");

    private static final DbVendorVersion INSTANCE = new DbVendorVersion();

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Cached result, volatile so that a value written inside the synchronized block is seen by
     * readers outside it; it stays null until a lookup succeeds, so a failed lookup is retried on
     * the next call.
     */
    private volatile String version;

    /**
     * Возвращает версию базы, если это возможно.
     */
    @Nullable
    public static String getSafe() {
        if (!RestoServiceLocator.get(RuntimeManager.class).isStarted()) {
            LOG.warn("Cannot obtain database vendor version while server is starting");
            return null;
        }

        String result = null;
        try {
            result = get();
        } catch (Exception e) {
            LOG.warn.format(e, "Cannot obtain database vendor version");
        }
        return result;
    }

    /**
     * Возвращает версию базы.
     */
    @NotNull
    public static String get() {
        if (!RestoServiceLocator.get(RuntimeManager.class).isStarted()) {
            throw RestoException.format("Cannot obtain database vendor version while server is starting");
        }

        // Reads the volatile field once; when it is already set, the lock is never taken.
        AtomicReference<String> result = new AtomicReference<>(INSTANCE.version);
        if (result.get() == null) {
            synchronized (INSTANCE) {
                // Re-check under the lock, so a thread that waited here finds the value the first
                // thread stored and skips the query.
                if (INSTANCE.version == null) {
                    result.set(getServerVersion());
                    INSTANCE.version = result.get();
                } else {
                    result.set(INSTANCE.version);
                }
            }
        }
        return result.get();
    }

    @NotNull
    private static String getServerVersion() {
        DbVendor dbVendor = SqlServerHelper.getDbVendor();
        return switch (dbVendor) {
            case MSSQL -> {
                try (Connection connection = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
                    String fullVersion = String.valueOf(new QueryBuilder("SELECT @@version").uniqueResultStrict(connection));
                    String edition = String.valueOf(new QueryBuilder("SELECT SERVERPROPERTY('Edition')").uniqueResultStrict(connection));
                    // Joins the trimmed first line of @@version and the edition with one space;
                    // for example, a first line "A " and edition "B" give "A B".
                    String version = String.format("%s %s", SPLIT_MSSQL_VERSION_PATTERN.split(fullVersion)[0].trim(), edition);
                    if (LOG.isTraceEnabled()) {
                        LOG.trace(String.format("Database vendor version: %s. Raw value: %s", version, fullVersion));
                    }
                    yield version;
                } catch (Exception e) {
                    // Any failure, including one from closing the connection, is rethrown as a
                    // RestoException, which getSafe() reports as null.
                    throw RestoException.rethrow(e);
                }
            }
            case POSTGRES -> {
                String version = DBUtil.callReadonlyUnchecked(
                        RestoDataSource.MONITORING_CONNECTION,
                        conn -> String.valueOf(new QueryBuilder("SELECT version();").uniqueResultStrict(conn))
                );
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("Database vendor version: %s", version));
                }
                yield version;
            }
            // Any other vendor fails here every time, because nothing gets cached.
            default -> throw new EnumNotImplementedException(dbVendor);
        };
    }
}
