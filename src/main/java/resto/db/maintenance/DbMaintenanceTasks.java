/*
 * Serializes database maintenance work through one shared instance and one reentrant lock: index
 * rebuilds, backups, log and database shrinking, server restart, and event and saved-image
 * cleanup. Callers get a Runnable from a create* factory and pass it to runDbMaintenanceTask,
 * which waits for the lock, or to tryRunDbMaintenanceTask, which gives up after a timeout. Each
 * task calls onStart with its type, which starts background tracking and records the current type.
 * It then calls onStop in a finally block, which ends tracking and resets the type to NOTHING.
 * Backup tasks also record their last failure, or clear it on success, so it can be read later
 * through the getters.
 */
package resto.db.maintenance;

import java.sql.Connection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.DbVendor;
import resto.db.cleaning.events.CleanEventsSettings;
import resto.db.cleaning.events.EventsCleaner;
import resto.db.cleaning.images.SavedImageCleaner;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.db.mssql.SQLServerConnectionProperties;
import resto.db.mssql.SqlBackupHelper;
import resto.db.mssql.SqlServerHelper;
import resto.server.SystemService;
import resto.utils.exceptions.EnumNotImplementedException;
import resto.utils.log4j.RestoLogger;

public class DbMaintenanceTasks {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Single shared instance that every static entry point and every task's onStart and onStop go
     * through, so the lock, the current type and the last-exception fields are global.
     */
    public static final DbMaintenanceTasks INSTANCE = new DbMaintenanceTasks();

    /**
     * Type of the task that is currently between onStart and onStop, or NOTHING when idle;
     * getTaskType reports it, and so does the timeout message in tryRunDbMaintenanceTaskInternal.
     */
    private volatile DBMaintenanceTaskType taskType = DBMaintenanceTaskType.NOTHING;
    /**
     * Failure of the most recent FullDatabaseBackupTask; only that task sets it on failure or
     * clears it on success.
     */
    @Nullable
    private volatile Throwable lastFullBackupException = null;
    /**
     * Failure of the most recent log or differential backup; their own success clears it, and so
     * does a successful full automatic backup.
     */
    @Nullable
    private volatile Throwable lastBackupException = null;

    private BackgroundTaskTracker tracker;

    /**
     * Held for the whole run of a task, so at most one maintenance task runs at a time; it is
     * reentrant so the timed path can call the blocking path while already holding it.
     */
    private final Lock lock = new ReentrantLock();

    public void setLastFullBackupException(@Nullable Throwable lastFullBackupException) {
        this.lastFullBackupException = lastFullBackupException;
    }

    public void setLastBackupException(@Nullable Throwable lastBackupException) {
        this.lastBackupException = lastBackupException;
    }

    /**
     * Lets tasks implement runExc with checked exceptions while still being handed around as plain
     * Runnables.
     */
    protected interface ThrowableTask extends Runnable {
        void runExc() throws Exception;

        @Override
        default void run() {
            try {
                runExc();
            } catch (Exception e) {
                // The exception goes through RestoException.rethrow and whatever that returns is
                // thrown, so failures reach the caller of run instead of being swallowed.
                throw RestoException.rethrow(e);
            }
        }
    }

    /**
     * Blocks until no other maintenance task holds the lock, then runs the task on the calling
     * thread.
     */
    public static void runDbMaintenanceTask(@NotNull Runnable task) {
        INSTANCE.runDbMaintenanceTaskInternal(task);
    }

    /**
     * Waits up to timeout milliseconds for the lock and throws TimeoutException if another task
     * still holds it, or InterruptedException if the thread is interrupted while waiting.
     */
    public static void tryRunDbMaintenanceTask(long timeout, @NotNull Runnable task)
        throws InterruptedException, TimeoutException
    {
        INSTANCE.tryRunDbMaintenanceTaskInternal(timeout, task);
    }

    public static DBMaintenanceTaskType getTaskType() {
        return INSTANCE.getTaskTypeInternal();
    }

    protected void setTaskType(DBMaintenanceTaskType taskType) {
        this.taskType = taskType;
    }

    public static Runnable createCleanEventsTask(@NotNull CleanEventsSettings cleanEventsSettings) {
        return new CleanEventsTask(cleanEventsSettings);
    }

    public static Runnable createCleanSavedImagesTask() {
        return new CleanSavedImagesTask();
    }

    public static Runnable createFullDatabaseBackupTask(boolean isRebuildIndexes) {
        return new FullDatabaseBackupTask(isRebuildIndexes);
    }

    public static Runnable createManualFullBackupTask(boolean enableBackgroundTracking) {
        return new ManualFullBackupTask(enableBackgroundTracking);
    }

    public static Runnable createPartiallyDatabaseBackupTask() {
        return new PartiallyDatabaseBackupTask();
    }

    public static Runnable createLogBackupTask() {
        return new LogBackupTask();
    }

    public static Runnable createShrinkDatabaseLogTask(boolean runInSimpleRecoveryModel) {
        return new ShrinkDatabaseLogTask(runInSimpleRecoveryModel);
    }

    public static Runnable createShrinkDatabaseTask() {
        return new ShrinkDatabaseTask();
    }

    public static Runnable createRestartDatabaseTask() {
        return new RestartDatabaseTask();
    }

    /**
     * Passes zero for the divider, the minimum size and the soft duration limit, unlike
     * createRebuildIndexesTaskOnStart, which takes the size and duration from RestoProperties.
     */
    public static Runnable createRebuildIndexesTaskForce(boolean runInBulkLoggedRecoveryModel) {
        return new RebuildIndexesTask(0, 0, 0, runInBulkLoggedRecoveryModel);
    }

    /**
     * The divider is zero, and the bulk-logged switch follows isAllowChangeRecoveryModel rather
     * than a caller argument.
     */
    public static Runnable createRebuildIndexesTaskOnStart() {
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        return new RebuildIndexesTask(0, restoProperties.getDbIndexesRebuildMinSizeBytes(),
                restoProperties.getDbIndexesRebuildOnStartDurationLimitSoftSec(),
                restoProperties.isAllowChangeRecoveryModel());
    }

    public static Runnable createRebuildIndexesTaskCustom(int divider, int minSizeBytes,
                                                          int durationLimitSoftSec,
                                                          boolean runInBulkLoggedRecoveryModel) {
        return new RebuildIndexesTask(divider, minSizeBytes, durationLimitSoftSec, runInBulkLoggedRecoveryModel);
    }

    /**
     * Runs the task on the calling thread while holding the lock; unlock sits in finally so a
     * throwing task does not leave the lock held.
     */
    private void runDbMaintenanceTaskInternal(Runnable task) {
        lock.lock();
        try {
            task.run();
        } finally {
            lock.unlock();
        }
    }

    private void tryRunDbMaintenanceTaskInternal(long timeout, @NotNull Runnable task)
        throws InterruptedException, TimeoutException
    {
        // On success the hold count becomes one, and the nested runDbMaintenanceTaskInternal
        // raises it to two; each level releases once, so the lock is free again when this method
        // returns.
        if (lock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
            try {
                runDbMaintenanceTaskInternal(task);
            } finally {
                lock.unlock();
            }
        } else {
            // getTaskType here reports the task holding the lock, or NOTHING if that task has not
            // yet reached onStart.
            throw new TimeoutException(
                String.format("Wait timeout exceeded (%d ms): another maintenance task is executing (%s)",
                timeout, getTaskType()));
        }
    }

    private DBMaintenanceTaskType getTaskTypeInternal() {
        return taskType;
    }

    private boolean isInWorkInternal() {
        return taskType != DBMaintenanceTaskType.NOTHING;
    }

    /**
     * Must be paired with onStop, which the tasks call from a finally around onStart; both the
     * tracker id and its description are the enum name, for example BACKUP.
     */
    protected static void onStart(DBMaintenanceTaskType taskType) {
        INSTANCE.getTracker().startBackgroundTracking(taskType.name(), taskType.name());
        INSTANCE.setTaskType(taskType);
    }

    /**
     * Ends tracking and marks the instance idle; because it is called from finally blocks, it runs
     * whether the task succeeded or failed.
     */
    protected static void onStop() {
        INSTANCE.getTracker().endBackgroundTracking();
        INSTANCE.setTaskType(DBMaintenanceTaskType.NOTHING);
    }

    @Nullable
    public Throwable getLastFullBackupException() {
        return lastFullBackupException;
    }

    @Nullable
    public Throwable getLastBackupException() {
        return lastBackupException;
    }

    @NotNull
    public BackgroundTaskTracker getTracker() {
        // Fetched from RestoServiceLocator on the first call and cached in the field for later
        // calls.
        if (tracker == null) {
            tracker = RestoServiceLocator.get(BackgroundTaskTracker.class);
        }
        return tracker;
    }

    /**
     * Rebuilds indexes on MSSQL or tables on PostgreSQL, passing the divider, the minimum size in
     * bytes and the soft duration limit in seconds unchanged to SqlServerHelper.
     */
    private static class RebuildIndexesTask implements DbMaintenanceTasks.ThrowableTask {
        private int divider;
        private int minSizeBytes;
        private int durationLimitSoftSec;
        private boolean runInBulkLoggedRecoveryModel;

        public RebuildIndexesTask(int divider, int minSizeBytes, int durationLimitSoftSec,
                                  boolean runInBulkLoggedRecoveryModel) {
            this.divider = divider;
            this.minSizeBytes = minSizeBytes;
            this.durationLimitSoftSec = durationLimitSoftSec;
            this.runInBulkLoggedRecoveryModel = runInBulkLoggedRecoveryModel;
        }

        @Override
        public void runExc() throws Exception {
            final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
            final DbVendor dbVendor = restoProperties.getDbVendor();
            // The vendor is read from RestoProperties at run time; any vendor other than MSSQL or
            // POSTGRES fails with EnumNotImplementedException before tracking starts.
            switch (dbVendor) {
                case MSSQL:
                    runMsSql();
                    break;
                case POSTGRES:
                    runPostgreSql();
                    break;
                default:
                    throw new EnumNotImplementedException(dbVendor);
            }
        }

        private void runMsSql() throws Exception {
            // Settings are read before the connection opens and may be null, which only turns off
            // the optional backups below.
            BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();
            final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

            // The master connection is used only for the backups and the recovery-model switch,
            // since performRebuildIndexes is not given it. The finally runs after the connection
            // closes, and also when opening it throws.
            try (Connection c = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
                onStart(DBMaintenanceTaskType.REBUILDINDEX);
                // The bulk-logged path needs all three: the property allowing a model change, the
                // configured model being exactly "FULL", and this task's flag; otherwise the
                // rebuild runs directly without any model change.
                if (restoProperties.isAllowChangeRecoveryModel() &&
                        "FULL".equals(restoProperties.getDatabaseRecoveryModel()) &&
                        runInBulkLoggedRecoveryModel) {
                    // A log backup is taken before the switch only when autobackups are enabled
                    // and the schedule has log backups turned on.
                    if (SqlBackupHelper.isEnableAutobackups() && backupSettings != null
                            && backupSettings.getBackupSchedule() != null
                            && backupSettings.getBackupSchedule().isLogBackupEnabled()) {
                        SqlBackupHelper.backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.LOG, backupSettings);
                    }
                    // The rebuild runs as a callback inside runInBulkLoggedRecoveryModel for the
                    // user database named in SQLServerConnectionProperties, not for the master
                    // connection's database.
                    SqlBackupHelper.runInBulkLoggedRecoveryModel(
                            c, RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName(),
                            () -> SqlServerHelper.performRebuildIndexes(divider, minSizeBytes, durationLimitSoftSec)
                    );
                    // Must be "NONE" or the name of a DatabaseBackupType constant; any other text
                    // makes valueOf throw IllegalArgumentException after the rebuild has already
                    // finished.
                    String backupTypeAfterIndexRebuild = restoProperties.getBackupAfterIndexRebuild();
                    // This follow-up backup is also gated on log backups being enabled in the
                    // schedule, whatever backup type the property names.
                    if (SqlBackupHelper.isEnableAutobackups() && !Objects.equals("NONE", backupTypeAfterIndexRebuild) &&
                            backupSettings != null && backupSettings.getBackupSchedule() != null &&
                            backupSettings.getBackupSchedule().isLogBackupEnabled()) {
                        SqlBackupHelper.backup(c, BackupMode.AUTOMATIC,
                                DatabaseBackupType.valueOf(backupTypeAfterIndexRebuild), backupSettings);
                    }
                } else {
                    SqlServerHelper.performRebuildIndexes(divider, minSizeBytes, durationLimitSoftSec);
                }
            } finally {
                onStop();
            }
        }

        /**
         * Uses performRebuildTables from the same SqlServerHelper, with no connection and no
         * recovery-model handling on this path.
         */
        private void runPostgreSql() {
            try {
                onStart(DBMaintenanceTaskType.REBUILDINDEX);

                SqlServerHelper.performRebuildTables(divider, minSizeBytes, durationLimitSoftSec);
            } finally {
                onStop();
            }
        }
    }

    /**
     * Stops and then starts the SQL server through SystemService under the RESTART type; if
     * stopping throws, starting is skipped.
     */
    private static class RestartDatabaseTask implements DbMaintenanceTasks.ThrowableTask {
        @Override
        public void runExc() {
            try {
                onStart(DBMaintenanceTaskType.RESTART);

                SystemService.stopSQLServer();
                SystemService.startSQLServer();
            } finally {
                onStop();
            }
        }
    }

    /**
     * Shrinks the database through SqlServerHelper, tracked as CLEARDB.
     */
    private static class ShrinkDatabaseTask implements DbMaintenanceTasks.ThrowableTask {
        @Override
        public void runExc() throws Exception {
            try {
                onStart(DBMaintenanceTaskType.CLEARDB);

                SqlServerHelper.shrinkDb();
            } finally {
                onStop();
            }
        }
    }

    /**
     * Shrinks the transaction log under the CLEARLOG type, handing the flag to
     * SqlBackupHelper.shrinkLog unchanged.
     */
    private static class ShrinkDatabaseLogTask implements DbMaintenanceTasks.ThrowableTask {
        private boolean runInSimpleRecoveryModel;

        public ShrinkDatabaseLogTask(boolean runInSimpleRecoveryModel) {
            this.runInSimpleRecoveryModel = runInSimpleRecoveryModel;
        }

        @Override
        public void runExc() throws Exception {
            try {
                onStart(DBMaintenanceTaskType.CLEARLOG);

                SqlBackupHelper.shrinkLog(runInSimpleRecoveryModel);
            } finally {
                onStop();
            }
        }
    }

    private static class LogBackupTask implements DbMaintenanceTasks.ThrowableTask {
        @Override
        public void runExc() throws Exception {
            // For other vendors it only logs a warning and returns before the try. No tracking
            // starts, onStop is not reached and lastBackupException keeps its old value.
            if (!(SqlServerHelper.getDbVendor() == DbVendor.MSSQL)) {
                LOG.warn.format("Unable to backup transact logs. This operation supported only on MSSQL");
                return;
            }

            // Settings may be null here and are passed to backup as they are.
            BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();
            try {
                try (Connection c = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
                    onStart(DBMaintenanceTaskType.BACKUP);

                    SqlBackupHelper.backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.LOG, backupSettings);
                    INSTANCE.setLastBackupException(null);
                }
            } catch (Throwable e) {
                INSTANCE.setLastBackupException(e);
                throw e;
            } finally {
                onStop();
            }
        }
    }

    /**
     * Follows the same flow as LogBackupTask but takes a DATABASE_DIFFERENTIAL backup, and shares
     * lastBackupException with it.
     */
    private static class PartiallyDatabaseBackupTask implements DbMaintenanceTasks.ThrowableTask {
        @Override
        public void runExc() throws Exception {
            BackupSettings backupSettings;
            if (!(SqlServerHelper.getDbVendor() == DbVendor.MSSQL)) {
                LOG.warn.format("Unable to perform partial backup. This operation supported only on MSSQL");
                return;
            }
            backupSettings = SqlBackupHelper.getBackupSettings();
            try {
                try (Connection c = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
                    onStart(DBMaintenanceTaskType.BACKUP);

                    SqlBackupHelper.backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.DATABASE_DIFFERENTIAL, backupSettings);
                    INSTANCE.setLastBackupException(null);
                }
            } catch (Throwable e) {
                INSTANCE.setLastBackupException(e);
                throw e;
            } finally {
                onStop();
            }
        }
    }

    /**
     * Takes a manual full backup with null settings and leaves the last-exception fields
     * untouched. With enableBackgroundTracking false, neither onStart nor onStop runs, so the
     * current type does not change during the backup.
     */
    private static class ManualFullBackupTask implements DbMaintenanceTasks.ThrowableTask {
        private boolean enableBackgroundTracking;

        public ManualFullBackupTask(boolean enableBackgroundTracking) {
            this.enableBackgroundTracking = enableBackgroundTracking;
        }

        @Override
        public void runExc() throws Exception {
            if (SqlServerHelper.getDbVendor() != DbVendor.MSSQL) {
                final String message = "Unable to perform manual full backup. This operation supported only on MSSQL";
                LOG.warn.format(message);
            } else {
                try (Connection c =
                             RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
                    if (enableBackgroundTracking) {
                        onStart(DBMaintenanceTaskType.BACKUP);
                    }
                    SqlBackupHelper.backup(c, BackupMode.MANUAL, DatabaseBackupType.DATABASE, null);
                } finally {
                    if (enableBackgroundTracking) {
                        onStop();
                    }
                }
            }
        }
    }

    /**
     * A success clears both the full and the last backup exception. A failure sets only the full
     * one, so a recorded log or differential failure stays as it was.
     */
    private static class FullDatabaseBackupTask implements DbMaintenanceTasks.ThrowableTask {
        private boolean isRebuildIndexes;

        /**
         * Leaves isRebuildIndexes at false.
         */
        public FullDatabaseBackupTask() {
        }

        public FullDatabaseBackupTask(boolean isRebuildIndexes) {
            this.isRebuildIndexes = isRebuildIndexes;
        }

        @Override
        public void runExc() throws Exception {
            try {
                onStart(DBMaintenanceTaskType.BACKUP);
                SqlBackupHelper.fullAutoBackup(isRebuildIndexes);
                INSTANCE.setLastFullBackupException(null);
                INSTANCE.setLastBackupException(null);
            } catch (Throwable e) {
                INSTANCE.setLastFullBackupException(e);
                throw e;
            } finally {
                onStop();
            }
        }
    }

    /**
     * Runs SavedImageCleaner's cleaning under the CLEARSAVEDIMAGE type.
     */
    private static class CleanSavedImagesTask implements DbMaintenanceTasks.ThrowableTask {
        public CleanSavedImagesTask() {
        }

        @Override
        public void runExc() {
            try {
                onStart(DBMaintenanceTaskType.CLEARSAVEDIMAGE);
                SavedImageCleaner.getSingleton().doCleaning();
            } finally {
                onStop();
            }
        }
    }

    /**
     * Runs EventsCleaner with the settings captured at creation, tracked as CLEAREVENTS.
     */
    private static class CleanEventsTask implements DbMaintenanceTasks.ThrowableTask {
        @NotNull
        private final CleanEventsSettings cleanEventsSettings;

        public CleanEventsTask(@NotNull CleanEventsSettings cleanEventsSettings) {
            this.cleanEventsSettings = cleanEventsSettings;
        }

        @Override
        public void runExc() {
            try {
                onStart(DBMaintenanceTaskType.CLEAREVENTS);
                EventsCleaner.getSingleton().execute(cleanEventsSettings);
            } finally {
                onStop();
            }
        }
    }
}
