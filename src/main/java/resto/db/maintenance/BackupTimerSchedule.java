/*
 * The old backup schedule: how often the backup timer made a backup. Kept for settings written before
 * the incremental backup schedule.
 */
package resto.db.maintenance;

@Deprecated
public enum BackupTimerSchedule {
    NEVER,
    ONE_PER_DAY,
    ONE_PER_WEEK
}
