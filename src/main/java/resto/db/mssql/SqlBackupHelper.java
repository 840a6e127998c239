/*
 * Manages SQL Server maintenance of the user database: reading and switching its recovery model,
 * running work under a temporarily reduced model, taking automatic backups and shrinking the
 * transaction log. Every operation is gated by the database vendor and by RestoProperties flags,
 * which can turn a model switch into a logged no-op. Work under a reduced model always ends by
 * setting the database to the model configured in properties rather than to the model it had
 * before. Backups and the log shrink open their own master connection, which try-with-resources
 * closes when they finish.
 */
package resto.db.mssql;

import java.sql.Connection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.core.RestoServiceLocator;
import resto.db.DbVendor;
import resto.db.QueryBuilder;
import resto.db.maintenance.BackupMode;
import resto.db.maintenance.BackupSettings;
import resto.db.maintenance.DBFileType;
import resto.db.maintenance.DbBackupCreator;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.utils.log4j.RestoLogger;

public class SqlBackupHelper {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    //<editor-fold desc="Recovery model methods">
    @NotNull
    public static String getDbRecoveryModel(@NotNull Connection connection, @NotNull String databaseName) {
        // Only MSSQL has a recovery model here; the name is bound as a parameter to the
        // sys.databases query, and a database that is not found yields null and then an exception.
        if(SqlServerHelper.getDbVendor() != DbVendor.MSSQL){
            throw RestoException.format("Failed to getDbRecoveryModel. This operation supported only on MSSQL.");
        }

        final String recoveryModel =
                new QueryBuilder(
                        "SELECT recovery_model_desc \n"+
                        "  FROM sys.databases       \n"+
                        " WHERE name = ?            \n",
                        databaseName)
                        .uniqueResult(connection, null);
        if (recoveryModel == null) {
            throw RestoException.format("Unable to determine recovery model of database: [%s]", databaseName);
        }
        return recoveryModel;
    }

    @NotNull
    public static String getPropertiesRecoveryModel(){
        // The configured recovery model that runInReducedRecoveryModel restores to after its work.
        String databaseRecoveryModel = RestoServiceLocator.get(RestoProperties.class).getDatabaseRecoveryModel();
        return databaseRecoveryModel;
    }

    public static boolean isDbInSimpleRecoveryModel(@NotNull Connection connection, @NotNull String databaseName) {
        return "SIMPLE".equals(SqlBackupHelper.getDbRecoveryModel(connection, databaseName));
    }

    public static boolean isDbInFullRecoveryModel(@NotNull Connection connection, @NotNull String databaseName) {
        return "FULL".equals(SqlBackupHelper.getDbRecoveryModel(connection, databaseName));
    }

    /**
     * The new model is formatted straight into the ALTER DATABASE text, so callers pass one of the
     * SQL Server model names such as SIMPLE, FULL or BULK_LOGGED.
     */
    public static void setRecoveryModel(@NotNull Connection connection, @NotNull String databaseName, @NotNull String recoveryModel) {
        if(SqlServerHelper.getDbVendor() != DbVendor.MSSQL){
            throw RestoException.format("Failed to setRecoveryModel. This operation supported only on MSSQL.");
        }
        // When changing the model is not allowed, the call only logs and returns normally, so
        // callers cannot tell from this method whether the model changed.
        if (RestoServiceLocator.get(RestoProperties.class).isAllowChangeRecoveryModel()) {
            LOG.info(String.format("Setting recovery model of database [%s] to %s", databaseName, recoveryModel));
            // WITH NO_WAIT makes SQL Server fail the ALTER at once if the change cannot complete
            // immediately, instead of waiting for other transactions.
            new QueryBuilder(String.format("ALTER DATABASE [%s] " +
                    "  SET RECOVERY %s " +
                    " WITH NO_WAIT",
                    databaseName, recoveryModel)).execute(connection);
        } else {
            LOG.info(String.format("Skip change recovery model to %s because allow-change-change-model = false", recoveryModel));
        }
    }

    public static void runInSimpleRecoveryModel(@NotNull Connection c, @NotNull String databaseName, @NotNull Runnable runnable) {
        // A database that is already SIMPLE runs the work directly, so no switch and no restore
        // take place.
        if (SqlBackupHelper.getDbRecoveryModel(c, databaseName).equals("SIMPLE")) {
            runnable.run();
        } else {
            runInReducedRecoveryModel(c, databaseName, runnable, "SIMPLE");
        }
    }

    public static void runInBulkLoggedRecoveryModel(@NotNull Connection c, @NotNull String databaseName, @NotNull Runnable runnable){
        // Only FULL is lowered to BULK_LOGGED; SIMPLE and BULK_LOGGED databases run the work as
        // they are.
        if(SqlBackupHelper.getDbRecoveryModel(c, databaseName).equals("FULL")){
            runInReducedRecoveryModel(c, databaseName, runnable, "BULK_LOGGED");
        }else{
            runnable.run();
        }
    }

    /**
     * Both property gates must allow the switch; otherwise the work still runs, just in the
     * current model.
     */
    private static void runInReducedRecoveryModel(@NotNull Connection c, @NotNull String databaseName, @NotNull Runnable runnable, @NotNull String recoveryModel) {
        if (!RestoServiceLocator.get(RestoProperties.class).isDbAlterDatabaseEnabled()) {
            LOG.info(String.format("Could not to run %s in %s recovery model because \"db-alter-database\" property is set to false. It will run in current recovery model.", recoveryModel, runnable));
            runnable.run();
            return;
        }
        
        if (!RestoServiceLocator.get(RestoProperties.class).isAllowChangeRecoveryModel()) {
            LOG.info(String.format("Could not to run %s in %s recovery model because \"allow-change-recovery-model\" property is set to false. It will run in current recovery model.", recoveryModel, runnable));
            runnable.run();
            return;
        }

        try {
            // Holds a failure from restoring the model so that it is reported only after the work
            // has finished; if the runnable throws, its exception propagates and this one is
            // dropped.
            Exception restoringRecoveryModelException = null;
            try {
                setRecoveryModel(c, databaseName, recoveryModel);
                runnable.run();
            } finally {
                try {
                    // Restores to the configured model from properties, not to the model read
                    // before the switch.
                    setRecoveryModel(c, databaseName, getPropertiesRecoveryModel());
                } catch (Exception e) {
                    restoringRecoveryModelException = e;
                }
            }
            if (restoringRecoveryModelException != null) {
                throw RestoException.wrap(restoringRecoveryModelException)
                        .format("Failed to return database %s recovery model from %s to %s", databaseName, recoveryModel, getPropertiesRecoveryModel());
            }
        } finally {
            // Runs on every exit path: it re-reads the model and retries the switch to the
            // configured model if the two still differ, for example after a failed restore above;
            // an exception here replaces one already in flight.
            String dbRecoveryModel = getDbRecoveryModel(c, databaseName);
            String propertiesRecoveryModel = getPropertiesRecoveryModel();
            if (!Objects.equals(dbRecoveryModel, propertiesRecoveryModel)) {

                LOG.warn.format("Database recovery model (%s) not equals with db-recovery-model (%s). Trying to set database recovery model to %s.",
                        dbRecoveryModel, propertiesRecoveryModel, propertiesRecoveryModel);
                setRecoveryModel(c, databaseName, propertiesRecoveryModel);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Backup methods">
    public static boolean isAutobackupEnabled(){
        // Only POSTGRES is excluded here, while isEnableAutobackups requires MSSQL as reported by
        // RestoProperties; both then depend on the enable-autobackups property.
        if (SqlServerHelper.getDbVendor() == DbVendor.POSTGRES) {
            return false;
        }
        return (RestoServiceLocator.get(RestoProperties.class).isEnableAutobackups());
    }

    @Nullable
    public static BackupSettings getBackupSettings(){
        return CafeSetup.getCafe().getBackupSettings();
    }

    public static boolean isEnableAutobackups(){
        return RestoServiceLocator.get(RestoProperties.class).getDbVendor() == DbVendor.MSSQL
            && RestoServiceLocator.get(RestoProperties.class).isEnableAutobackups();
    }

    public static void fullAutoBackup(boolean isRebuildIndexes) throws Exception {
        if(SqlServerHelper.getDbVendor() != DbVendor.MSSQL){
            LOG.warn.format("Unable to run fullAutoBackup. This operation supported only on MSSQL");
            return;
        }
        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        if(!isEnableAutobackups()){
            LOG.warn.format("Unable to make full autobackup because enable-autobackups=false");
            return;
        }
        String dbName = RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName();
        BackupSettings backupSettings = getBackupSettings();
        // The master connection is closed when the block exits, whether the backups succeed or
        // throw.
        try (Connection c = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
            if(isRebuildIndexes) {
                if(backupSettings != null
                        && backupSettings.getBackupSchedule() != null
                        && backupSettings.getBackupSchedule().isLogBackupEnabled()) {
                    // When the schedule has log backups enabled, the log is backed up before the
                    // index rebuild runs under BULK_LOGGED.
                    backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.LOG, backupSettings);
                }
                runInBulkLoggedRecoveryModel(c, dbName,
                        () -> SqlServerHelper.performRebuildIndexes(restoProperties.getDbIndexesRebuildCycleLength(),
                                restoProperties.getDbIndexesRebuildMinSizeBytes(),
                                restoProperties.getDbIndexesRebuildCycleDurationLimitSoftSec()));
                // Fired only after the rebuild work returns without an exception.
                BackEvents.fireDbIndexesAutoRebuilt();
            } else {
                LOG.debug("Not performing indexes rebuild: it is disabled in RestoAdmin");
            }
            // The full backup runs whether or not indexes were rebuilt; backupSettings may be null
            // and is passed through unchanged.
            backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.DATABASE, backupSettings);
        }
    }

    public static void backup(Connection c, BackupMode mode, DatabaseBackupType backupType, @Nullable BackupSettings backupSettings) throws Exception{
        new DbBackupCreator(backupType, mode, backupSettings, c).performBackupInCurrentSession();

        // Only automatic backups trigger removal of old backups; manual ones leave existing files
        // as they are.
        if(mode == BackupMode.AUTOMATIC) {
            DbBackupCreator.removeOldBackups();
        }
    }

    public static void shrinkLog(boolean runInSimpleRecoveryModel) throws Exception {
        if(SqlServerHelper.getDbVendor() != DbVendor.MSSQL){
            LOG.warn.format("Unable to run shrinkLog. This operation supported only on MSSQL");
            return;
        }
        String databaseName = RestoServiceLocator.get(SQLServerConnectionProperties.class).getUserDbName();
        try (Connection c = RestoServiceLocator.get(SQLServerConnectionProperties.class).createMasterConnection()) {
            // A failed log backup is logged and swallowed so that the shrink still runs.
            try {
                if (runInSimpleRecoveryModel) {
                    LOG.info(String.format("Backing up database %s transaction log", databaseName));
                    backup(c, BackupMode.AUTOMATIC, DatabaseBackupType.LOG, SqlBackupHelper.getBackupSettings());
                }
            } catch (Throwable e) {
                LOG.error.format(e, "Failed to backup database log before shrink. Trying to shrink log without backup");
            }
            // The connection was opened against master, so it switches to the user database before
            // CHECKPOINT and the shrink, which act on the current database.
            new QueryBuilder("USE ["+databaseName+"] \n").execute(c);
            LOG.info(String.format("Checkpoint database %s", databaseName));
            // Пишем в чекпоинт который сбросит журнал
            new QueryBuilder(
                    "CHECKPOINT     \n"
            ).execute(c);

            if (runInSimpleRecoveryModel) {
                // Для всех режимов, кроме SIMPLE, чекпоинт не сбрасывает транзакционный журнал.
                // Но он отлично справляется в SIMPLE режиме, так что поставим его в этот режим.
                runInSimpleRecoveryModel(c, databaseName,
                        () -> SqlServerHelper.dbccShrinkFile(c, SqlServerHelper.getFileName(DBFileType.LOG, c)));
            } else {
                // Without the SIMPLE switch, the log file is shrunk in whatever model the database
                // currently has.
                SqlServerHelper.dbccShrinkFile(c, SqlServerHelper.getFileName(DBFileType.LOG, c));
            }
        }
    }
    //</editor-fold>
}
