/*
 * Probes database health over the monitoring connection in auto-commit mode and turns the outcome
 * into a CheckResult. It first renews the global lock when that lock is enabled, or runs a trivial
 * query otherwise. A stolen lock yields FATAL and fires a system event when the holder changes. On
 * non-PostgreSQL databases it then reports recorded backup failures and a mismatched recovery
 * model as warnings. Exceptions are decoded into database error codes: severe ones are FATAL and
 * remembered in errorSet, while lost connections and deadlocks are tolerated for a grace period
 * measured from the last successful probe.
 */
package resto.watchdog;

import java.sql.SQLException;
import java.time.Duration;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.QueryBuilder;
import resto.db.datasource.RestoDataSource;
import resto.db.hibernate.HibernateUtil;
import resto.db.lock.DBLock;
import resto.db.lock.DbLockManager;
import resto.db.lock.DbLockStolenException;
import resto.db.maintenance.DBMaintenanceService;
import resto.db.maintenance.DBMaintenanceTaskType;
import resto.db.maintenance.DatabaseErrorCode;
import resto.db.maintenance.DbMaintenanceTasks;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlBackupHelper;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerResources;
import resto.server.SystemEventType;
import resto.utils.log4j.RestoLogger;

public class DatabaseChecker extends AbstractWatchDogChecker {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Простой запрос для проверки работоспособности соединения, когда глобальный лок БД не используется.
     */
    private static final QueryBuilder CHECK_DB_STATE_QUERY = new QueryBuilder("SELECT 1");
    /**
     * Collects the codes of severe errors seen so far; codes are only ever added here, and
     * getErrorSet hands out this same mutable set.
     */
    private final Set<DatabaseErrorCode> errorSet = EnumSet.noneOf(DatabaseErrorCode.class);

    @NotNull
    private final RestoProperties restoProperties;
    @NotNull
    private final DbLockManager dbLockManager;

    /**
     * Instance id of the last reported lock holder, used so that repeated checks against the same
     * holder fire the system event only once.
     */
    @Nullable
    private Guid intruderInstanceId;
    /**
     * Starts at construction time, so the grace period for connection errors also covers the first
     * checks after creation.
     */
    private long lastSuccessfulConnectNanos = System.nanoTime();

    public DatabaseChecker(@NotNull RestoProperties restoProperties, @NotNull DbLockManager dbLockManager, boolean canRunWhileStarting) {
        this.restoProperties = restoProperties;
        this.dbLockManager = dbLockManager;
        this.canRunWhileStarting = canRunWhileStarting;
    }

    @NotNull
    @Override
    public CheckResult performCheck() {
        try {
            return DBUtil.callInAutoCommitMode(RestoDataSource.MONITORING_CONNECTION, connection -> {
                // Wraps the existing monitoring connection so JdbcTemplate runs the callback on it
                // rather than obtaining another.
                JdbcTemplate jdbcTemplate = new JdbcTemplate(new SingleConnectionDataSource(connection, false));
                CheckResult checkResult = jdbcTemplate.execute((ConnectionCallback<CheckResult>) con -> {
                    CheckResult result = CheckResult.SUCCESS;
                    // Only DbLockStolenException is handled here; any other exception leaves both
                    // callbacks and is decoded by the outer catch.
                    try {
                        if (restoProperties.isDbGlobalLockEnabled()) {
                            //Для установки/проверки глобального лока используется DbLockManager;
                            // если лок перехвачен другим сервером, он выбросит исключение,
                            // которое мы и поймаем ниже
                            DBLock existingDbLock = dbLockManager.renewLock(con, PredefinedGuids.DB_LOCK_GLOBAL.getId());
                            // A break timestamp on the renewed lock is only logged; the check
                            // still succeeds.
                            if (existingDbLock.getTimestampBreak() != null) {
                                String format = "Another server tries to connect to db";
                                LOG.warn.format(format);
                            }
                        } else {
                            //Для неактивного глобального лока простой проверки состояния соединения достаточно
                            CHECK_DB_STATE_QUERY.execute(con);
                        }
                        // Reached only when the lock renewal or query did not throw, so elapsed
                        // time in the catch below measures from the last healthy probe.
                        lastSuccessfulConnectNanos = System.nanoTime();
                    } catch (DbLockStolenException e) {
                        LOG.fatal.stacktrace(e);
                        DBLock existingLock = e.getExistingDbLock();
                        // Without holder details the message gets null placeholders, and the event
                        // fires only if a named holder was reported earlier; the id is then
                        // cleared so the next named holder fires again.
                        if (existingLock == null) {
                            String description = LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_LOCK_STOLEN, null, null, null, null);
                            result = new CheckResult(ProblemSeverity.FATAL, description);
                            if (intruderInstanceId != null) {
                                intruderInstanceId = null;
                                dbLockManager.fireSystemEvent(SystemEventType.WATCHDOG_DB_LOCK, description);
                            }
                        } else {
                            String description = LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_LOCK_STOLEN,
                                                    existingLock.getInfo().getHostname(),
                                                    String.valueOf(existingLock.getInfo().getHttpPort()),
                                                    existingLock.getOwner().getInstallationPath(),
                                                    existingLock.getInfo().getStartupDate());
                            result = new CheckResult(ProblemSeverity.FATAL, description);
                            // A new holder, or the first one, fires the event and is remembered;
                            // the same holder seen again still gives FATAL but no event.
                            if (!Objects.equals(intruderInstanceId, existingLock.getInstanceId())) {
                                intruderInstanceId = existingLock.getInstanceId();
                                dbLockManager.fireSystemEvent(SystemEventType.WATCHDOG_DB_LOCK, description);
                            }
                        }
                    }
                    return result;
                });
                // Any lock problem returns at once, so backup and recovery-model checks run only
                // after a successful probe.
                if (!CheckResult.SUCCESS.equals(checkResult)) {
                    return checkResult;
                }
                // Backup and recovery model checks are skipped for PostgreSQL
                if (DBUtil.isPostgreSQL(connection)) {
                    return checkResult;
                }

                // A failed full backup is reported before other backup failures; the message
                // carries the SQLException found in the cause chain, if any.
                Throwable lastFullBackupException = DbMaintenanceTasks.INSTANCE.getLastFullBackupException();
                if (lastFullBackupException != null) {
                    checkResult = new CheckResult(ProblemSeverity.WARNING, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_LAST_BACKUP_FAILED, RestoException.getCauseOfType(lastFullBackupException, SQLException.class)));
                    return checkResult;
                }

                Throwable lastBackupException = DbMaintenanceTasks.INSTANCE.getLastBackupException();
                if (lastBackupException != null) {
                    checkResult = new CheckResult(ProblemSeverity.WARNING, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_LAST_BACKUP_FAILED, RestoException.getCauseOfType(lastBackupException, SQLException.class)));
                    return checkResult;
                }

                DBMaintenanceTaskType taskType = DBMaintenanceService.getDBMaintenanceCurrentTask();
                // The recovery model is compared only while no maintenance task runs and changing
                // it is allowed; a difference from the configured model gives a warning naming
                // both values.
                if (taskType == DBMaintenanceTaskType.NOTHING && RestoServiceLocator.get(RestoProperties.class).isAllowChangeRecoveryModel()) {
                    String dbName = RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName();
                    String dbRecoveryModel = SqlBackupHelper.getDbRecoveryModel(connection, dbName);
                    String propertiesRecoveryModel = SqlBackupHelper.getPropertiesRecoveryModel();
                    if (!Objects.equals(dbRecoveryModel, propertiesRecoveryModel)) {
                        checkResult = new CheckResult(ProblemSeverity.WARNING, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_BAD_DB_RECOVERY_MODEL, dbRecoveryModel, propertiesRecoveryModel));
                        return checkResult;
                    }
                }
                return CheckResult.SUCCESS;
            });
        } catch (Exception e) {
            // When no SQLException is in the cause chain, the details text is empty and the SQL
            // state logs as null.
            SQLException sqlEx = RestoException.getCauseOfType(e, SQLException.class);
            String sqlExMessage = sqlEx == null ? "" : sqlEx.getMessage();
            String sqlState = sqlEx == null ? null : sqlEx.getSQLState();
            // Time since the last success; it keeps growing across failed checks because failures
            // never update lastSuccessfulConnectNanos.
            Duration elapsed = Duration.ofNanos(System.nanoTime() - lastSuccessfulConnectNanos);
            LOG.warn(String.format("SQLException when perform check (SQLState: %s, since last success: %d s)", sqlState, elapsed.getSeconds()), e);
            final DatabaseErrorCode errorCode = HibernateUtil.decodeDatabaseError(e);
            // Suspect database, full transaction log and schema errors are FATAL and are added to
            // errorSet; the schema message also includes the SQL exception text.
            switch (errorCode) {
                case DB_SUSPECT:
                    errorSet.add(DatabaseErrorCode.DB_SUSPECT);
                    return new CheckResult(ProblemSeverity.FATAL, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_SUSPECT_CANT_RESTORE));
                case DB_LOG_IS_FULL:
                    errorSet.add(DatabaseErrorCode.DB_LOG_IS_FULL);
                    return new CheckResult(ProblemSeverity.FATAL, LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_TRANSACTION_LOG_IS_FULL));
                case DB_SCHEMA_ERROR:
                    errorSet.add(DatabaseErrorCode.DB_SCHEMA_ERROR);
                    return new CheckResult(ProblemSeverity.FATAL,
                            LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DB_ERROR, LocalizationUtil.getEnumName(errorCode))
                                    + "\n"
                                    + LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_DETAILS, sqlExMessage));
                case DB_NO_CONNECTION:
                case DB_DEADLOCK_OCCURRED:
                    // Transient errors are reported as success for 20 seconds after the last
                    // healthy probe: 12 s of failures give SUCCESS, while 25 s give a WARNING with
                    // the code and details.
                    return elapsed.toMillis() < 20000
                            ? CheckResult.SUCCESS
                            : new CheckResult(ProblemSeverity.WARNING,
                            LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_ERROR_CODE, LocalizationUtil.getEnumName(errorCode))
                                    + "\n"
                                    + LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_DETAILS, sqlExMessage));

                // Any other decoded code becomes a warning naming the code and the SQL exception
                // text.
                default:
                    return new CheckResult(ProblemSeverity.WARNING,
                            LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_ERROR_CODE, LocalizationUtil.getEnumName(errorCode))
                                    + "\n"
                                    + LocalizationUtil.getMessage(RestoServerResources.WATCHDOG_DBSYNC_DETAILS, sqlExMessage));
            }
        }
    }

    /**
     * Returns the live field, so callers see later additions and can change it.
     */
    public Set<DatabaseErrorCode> getErrorSet() {
        return errorSet;
    }
}
