/*
 * Turns the older schedule setting into per-type backup intervals and a base date, making all
 * changes between the updating() and update() calls on the cafe.
 */
package resto.db.upgrade.script.v1_3;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

import resto.db.maintenance.BackupSettings;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.db.upgrade.OldUpgradeScript;
import resto.front.CafeSetup;
import resto.utils.DateUtils;

/**
 * This upgrade calculates new {@code BackupSchedule} values based on the existing {@link BackupSettings}.
 */
public class BackupScheduleConversionUpgrade extends OldUpgradeScript {
    @NotNull
    public String getId() {
        return "BackupScheduleConversionUpgrade";
    }

    @Override
    public void afterLoadEntites() {
        super.afterLoadEntites();

        CafeSetup.getCafe().updating();

        BackupSettings backupSettings = CafeSetup.getCafe().getBackupSettings();

        long fullBackupInterval;
        // Weekly maps to one week and daily to one day for full database backups; any other
        // schedule gives 0.
        switch (backupSettings.getSchedule()) {
            case ONE_PER_WEEK:
                fullBackupInterval = DateUtils.MILLIS_PER_WEEK;
                break;
            case ONE_PER_DAY:
                fullBackupInterval = DateUtils.MILLIS_PER_DAY;
                break;
            default:
                fullBackupInterval = 0;
                break;
        }

        backupSettings.getBackupSchedule().setBackupInterval(DatabaseBackupType.DATABASE, fullBackupInterval);

        // Differential (every 6 hours) and log (every 10 minutes) intervals are set only when full
        // backups are scheduled; with 0 they keep whatever they held.
        if (fullBackupInterval > 0) {
            backupSettings.getBackupSchedule().setBackupInterval(DatabaseBackupType.DATABASE_DIFFERENTIAL, 6 * DateUtils.MILLIS_PER_HOUR);
            backupSettings.getBackupSchedule().setBackupInterval(DatabaseBackupType.LOG, 10 * DateUtils.MILLIS_PER_MINUTE);
        }
        // 2009-03-23 is a Monday; the configured day of week is counted from it
        LocalDate backupDate = LocalDate.of(2009, 3, 23).plusDays(backupSettings.getDayOfWeek());
        // The base date joins that day with the configured backup time; a day-of-week value of 2,
        // for example, lands on the Wednesday of that week.
        backupSettings.getBackupSchedule().setBaseDate(DateUtils.toDate(backupDate, backupSettings.getBackupTime()));

        CafeSetup.getCafe().update();
    }
}
