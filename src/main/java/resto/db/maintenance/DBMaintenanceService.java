/*
 * Entry points to database maintenance for monitoring and watchdog code: the task that runs now, a
 * restart of the database and a manual backup, each run as a maintenance task.
 */
package resto.db.maintenance;

import org.jetbrains.annotations.NotNull;

public final class DBMaintenanceService {

    private DBMaintenanceService() {
    }

    @NotNull
    public static DBMaintenanceTaskType getDBMaintenanceCurrentTask() {
        return DbMaintenanceTasks.getTaskType();
    }

    public static void restartDB() {
        DbMaintenanceTasks.runDbMaintenanceTask(DbMaintenanceTasks.createRestartDatabaseTask());
    }

    public static void manualBackupNow() {
        DbMaintenanceTasks.runDbMaintenanceTask(DbMaintenanceTasks.createManualFullBackupTask(false));
    }
}
