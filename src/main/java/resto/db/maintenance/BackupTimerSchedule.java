/*
 * The old backup schedule: how often the backup timer made a backup. Kept for settings written before
 * the incremental backup schedule.
 */
package resto.db.maintenance;

import resto.db.DataClassEntityField;

@Deprecated
@DataClassEntityField
public enum BackupTimerSchedule {
    NEVER,
    ONE_PER_DAY,
    ONE_PER_WEEK
}
