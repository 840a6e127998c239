/*
 * A scheduled check that requests an immediate full automatic database backup in two cases: no
 * full backup has ever been recorded and no automatic backup files exist, or the next full backup
 * computed from the last one is already past. It reads backup settings and state through
 * SqlBackupHelper and consults DbMaintenanceTasks for a running BACKUP task. The actual backup is
 * handed to DatabaseTasksTimer instead of being done here.
 */
package resto.db.maintenance;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.threadpool.BackgroundTaskTracker;
import resto.db.DatabaseTasksTimer;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.db.mssql.SqlBackupHelper;
import resto.util.schedule.TrackedScheduledJob;
import resto.utils.DateUtils;

/**
 * Запускает полный автоматический backup, если он ещё не создавался
 * или был пропущен по расписанию.
 */

public class FullBackupRepeaterJob extends TrackedScheduledJob {
    private static final Logger LOG = Logger.getLogger(FullBackupRepeaterJob.class);
    @Override
    public void execute() {
        // Does nothing until the runtime reports it has started, and after that only when
        // autobackups are enabled and settings exist.
        if (!RestoServiceLocator.get(RuntimeManager.class).isStarted()) return;
        if (SqlBackupHelper.isEnableAutobackups()) {
            final BackupSettings backupSettings = SqlBackupHelper.getBackupSettings();
            if (backupSettings == null) {
                return;
            }

            // Needs a schedule with full backups turned on.
            if (backupSettings.getBackupSchedule() != null && backupSettings.getBackupSchedule().isFullBackupEnabled()) {
                // Skips while any backup task is running, including log and differential ones,
                // since all are tracked as BACKUP.
                if (DbMaintenanceTasks.getTaskType() == DBMaintenanceTaskType.BACKUP) {
                    return;
                }
                Date fullBackupDate = backupSettings.getBackupState().getFullBackupDate();
                if (fullBackupDate == null) {
                    // Полные backups ещё не создавались: проверяем, есть ли файлы автобэкапов в каталоге.
                    Map<String, DBBackupInfo> autoBackupsList = DbBackupCreator.getBackupsList(
                            Collections.singletonList(BackupMode.AUTOMATIC));
                    // Only automatic backups are listed, so manual backup files do not prevent the
                    // request.
                    if (autoBackupsList.isEmpty()) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("No auto backup in directory. Run task for creating one.");
                        }
                        DatabaseTasksTimer.INSTANCE.scheduleNextBackupNow(DatabaseBackupType.DATABASE, false);
                    }
                } else {
                    // Example: the last full backup was two days ago and the schedule puts the
                    // next one a day after it, so that date is already past and a backup is
                    // requested now. A null next date schedules nothing.
                    Date nextFullBackupDate = backupSettings.getBackupSchedule().
                                                getNextBackupSchedule(DatabaseBackupType.DATABASE, fullBackupDate);
                    if (nextFullBackupDate != null && DateUtils.isBefore(nextFullBackupDate, new Date())) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("Scheduled auto backup was not running. Run task for creating one.");
                        }
                        DatabaseTasksTimer.INSTANCE.scheduleNextBackupNow(DatabaseBackupType.DATABASE, false);
                    }
                }
            }
        }
    }

    public FullBackupRepeaterJob(@NotNull BackgroundTaskTracker tracker) {
        super(tracker);
    }
}
