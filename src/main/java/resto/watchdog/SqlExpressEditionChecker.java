/*
 * Warns as a SQL Server Express Edition database approaches its size cap. On the first successful
 * run it reads the server version string and picks a byte limit for the edition year. It also
 * derives warning and fatal thresholds from configured fill percentages and fixes a startup date
 * used to estimate growth. Each later run measures the used data file size and returns SUCCESS
 * below the warning threshold, a WARNING with an estimate of remaining days above it, or FATAL
 * above the critical threshold. All state is guarded by one monitor, so initialization and
 * measurement never overlap.
 */
package resto.watchdog;

import com.google.common.base.Joiner;

import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.sales.ItemSaleEvent;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.DbVendor;
import resto.db.DbVendorVersion;
import resto.db.datasource.RestoDataSource;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlServerHelper;
import resto.db.upgrade.DatabaseInfo;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.utils.DateUtils;
import resto.utils.FileUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Проверка ограничений БД Express Edition.
 */
public class SqlExpressEditionChecker extends AbstractWatchDogChecker {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Limits are in bytes, matching the size computed in performCheck. This default applies when
     * the edition year is not recognized.
     */
    private static final long DEFAULT_EXPRESS_DATA_LIMIT = 10737418240L;

    private static final long MSSQL2005_EXPRESS_DATA_LIMIT = 4294967296L; //max db size 4GB
    private static final long MSSQL2008_EXPRESS_DATA_LIMIT = 4294967296L; //max db size 4GB
    private static final long MSSQL2008R2_EXPRESS_DATA_LIMIT = DEFAULT_EXPRESS_DATA_LIMIT; //max db size 10GB
    private static final long MSSQL2012_EXPRESS_DATA_LIMIT = DEFAULT_EXPRESS_DATA_LIMIT; //max db size 10GB
    private static final long MSSQL2014_EXPRESS_DATA_LIMIT = DEFAULT_EXPRESS_DATA_LIMIT; //max db size 10GB
    private static final long MSSQL2016_EXPRESS_DATA_LIMIT = DEFAULT_EXPRESS_DATA_LIMIT; //max db size 10GB

    /**
     * Set once init completes. It stays false after a SQL-caused failure, so init is retried on
     * the next check.
     */
    private boolean initialized = false;
    /**
     * True only for an Express Edition SQL Server. Other vendors and editions are marked
     * initialized but are never measured.
     */
    private boolean enabled = false;

    /**
     * Date that growth is measured from; it is set only when the checker is enabled.
     */
    private Date systemStartupDate = null;
    private long maxDatabaseSize;
    private long criticalDatabaseSize;
    private long warningDatabaseSize;

    @NotNull
    private final RestoProperties restoProperties;
    
    private final Object monitor = new Object();

    public SqlExpressEditionChecker(@NotNull RestoProperties restoProperties) {
        this.restoProperties = restoProperties;
        // The check depends on the database, so it is not run during startup.
        this.canRunWhileStarting = false;
    }

    @Override
    public CheckResult performCheck() {
        synchronized (monitor) {
            if (!initialized) {
                try {
                    init();
                } catch (RuntimeException e) {
                    // Only failures caused by SQLException are tolerated. The check then returns
                    // SUCCESS, and init runs again next time.
                    if (RestoException.hasCauseOfType(e, SQLException.class)) {
                        LOG.warn.format(e, "Cannot connect to database to check express edition constraints");
                    } else {
                        throw e;
                    }
                }
            }

            if (initialized && enabled) {
                // used data file size is reported in megabytes
                final long databaseSize = 1048576L * HibernateSession.exec(() -> {
                    String dbName = RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName();
                    return DBUtil.callReadonly(RestoDataSource.MONITORING_CONNECTION, c -> SqlServerHelper.getUsedDatabaseDataFileSize(c, dbName));
                });

                // Warning uses >= while critical uses >, so a size exactly at the critical
                // threshold is still only a warning.
                if (databaseSize >= warningDatabaseSize) {
                    long freeSize = maxDatabaseSize - databaseSize;
                    // Linear extrapolation from growth since startup. Example: size 8 GiB, limit
                    // 10 GiB and 100 elapsed days give 2 GiB * 100 / 8 GiB = 25 days. If startup
                    // was today, elapsed days is 0 and the estimate is 0.
                    long estimatedLifeDays = freeSize * getElapsedDays() / databaseSize;
                    boolean critical = databaseSize > criticalDatabaseSize;
                    String messageRestrictions = LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_SQLEXPRESS_RESTRICTIONS, FileUtil.formatSizeAsMegabytes(maxDatabaseSize));
                    String dbSizeStr = FileUtil.formatSizeAsMegabytes(databaseSize);

                    return generateResult(estimatedLifeDays, critical, messageRestrictions, dbSizeStr);
                }
            }

            return CheckResult.SUCCESS;
        }
    }

    /**
     * Critical results carry only the restriction text and the size error; the day estimate is
     * added only to warnings.
     */
    private CheckResult generateResult(long estimatedLifeDays, boolean critical, String messageRestrictions, String dbSizeStr) {
        if (critical) {
            return new CheckResult(ProblemSeverity.FATAL, Joiner.on(" ").join(messageRestrictions, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_SQLEXPRESS_MAX_DBSIZE_ERROR, dbSizeStr)));
        } else {
            return new CheckResult(ProblemSeverity.WARNING, Joiner.on(" ").join(messageRestrictions, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_SQLEXPRESS_DBSIZE_WARNING, dbSizeStr), LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_SQLEXPRESS_ESTIMATED_LIFEDAYS, estimatedLifeDays)));
        }
    }

    private int getElapsedDays() {
        return DateUtils.getDaysBetween(systemStartupDate, new Date());
    }

    private void init() {
        // Non-MSSQL databases have no Express limit, so the checker is marked initialized and
        // stays disabled without querying the version.
        if (restoProperties.getDbVendor() != DbVendor.MSSQL) {
            initialized = true;
            return;
        }

        HibernateSession.exec(() -> {
            String version = DbVendorVersion.get().toUpperCase(Locale.ROOT);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Database version: %s", version));
            }
            // Matching is by substring on the upper-cased version text, so the order matters: 2008
            // R2 is tested before plain 2008 so that an R2 server gets the larger limit.
            if (version.contains("EXPRESS EDITION")) {
                if (version.contains("2016")) {
                    maxDatabaseSize = MSSQL2016_EXPRESS_DATA_LIMIT;
                } else if (version.contains("2014")) {
                    maxDatabaseSize = MSSQL2014_EXPRESS_DATA_LIMIT;
                } else if (version.contains("2012")) {
                    maxDatabaseSize = MSSQL2012_EXPRESS_DATA_LIMIT;
                } else if (version.contains("2008 R2")) {
                    maxDatabaseSize = MSSQL2008R2_EXPRESS_DATA_LIMIT;
                } else if (version.contains("2008") && !version.contains("R2")) {
                    maxDatabaseSize = MSSQL2008_EXPRESS_DATA_LIMIT;
                } else if (version.contains("2005")) {
                    maxDatabaseSize = MSSQL2005_EXPRESS_DATA_LIMIT;
                } else {
                    maxDatabaseSize = DEFAULT_EXPRESS_DATA_LIMIT;
                }

                enabled = true;
                systemStartupDate = defineSystemStartupDate();

                int warningPercent = restoProperties.getDbSqlExpressWarningFillPercent();
                int fatalPercent = restoProperties.getDbSqlExpressFatalFillPercent();
                // Long arithmetic, e.g. the default limit at 80 percent gives 10737418240 * 80 /
                // 100 = 8589934592 bytes. Percentages above 100 are only logged, which leaves
                // thresholds above the limit.
                warningDatabaseSize = maxDatabaseSize * warningPercent / 100;
                criticalDatabaseSize = maxDatabaseSize * fatalPercent / 100;

                if (warningPercent > 100) {
                    LOG.error.format("Database warning fill percent is too high: %s", warningPercent);
                }
                if (fatalPercent > 100) {
                    LOG.error.format("Database fatal fill percent is too high: %s", fatalPercent);
                }
            }
            if (enabled && LOG.isDebugEnabled()) {
                LOG.debug(String.format("Express edition database size checker enabled, warning level %s%% (%s MiB), fatal level %s%% (%s MiB)", restoProperties.getDbSqlExpressWarningFillPercent(), FileUtil.formatSizeAsMegabytes(warningDatabaseSize), restoProperties.getDbSqlExpressFatalFillPercent(), FileUtil.formatSizeAsMegabytes(criticalDatabaseSize)));
            } else {
                LOG.debug("Express edition database size checker disabled");
            }

        });

        // Set after the session work, so an exception escaping exec leaves the checker
        // uninitialized.
        initialized = true;
    }

    @NotNull
    private Date defineSystemStartupDate() {
        Date firstSaleDate = tryGetFirstSaleDate();
        if (firstSaleDate != null) {
            return firstSaleDate;
        }
        Date dbCreatedDate = tryGetDBCreationDate();
        if (dbCreatedDate != null) {
            return dbCreatedDate;
        }
        else {
            return new Date();
        }
    }

    @Nullable
    private Date tryGetFirstSaleDate() {
        try {
            // Any runtime failure is logged and treated as having no sales; a null minimum also
            // falls through to the next source.
            return HibernateUtil.fetch(ItemSaleEvent.class, null, ItemSaleEvent.DATE.typedMin());
        } catch (RuntimeException e) {
            LOG.warn.format(e,"Failed to get date of system's first usage from sales.");
        }
        return null;
    }

    @Nullable
    private Date tryGetDBCreationDate() {
        // Unlike the sales lookup, only RestoException is caught here. Other runtime exceptions
        // leave init, and performCheck rethrows them unless an SQLException caused them.
        try {
            String userName = RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName();
            return new DatabaseInfo(userName, HibernateSession.getJDBCConnection()).getCreateDate();
        } catch (RestoException e) {
            LOG.error.format(e,"Failed to get date of database creation.");
            return null;
        }

    }
}
