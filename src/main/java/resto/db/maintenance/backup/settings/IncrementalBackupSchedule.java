/*
 * Computes when the next automatic backup of each kind should run from a base date and per-type
 * intervals, and picks the earliest one. Intervals are kept in a map keyed by backup type. A
 * missing, zero or negative interval leaves that type unscheduled, and without a base date nothing
 * is scheduled. Times before the base date resolve to the base date itself. Later times are
 * aligned to the grid base + k·interval, using day steps for whole-day intervals so the time of
 * day is kept.
 */
package resto.db.maintenance.backup.settings;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.javatuples.Pair;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.maintenance.backup.DatabaseBackupType;
import resto.utils.DateUtils;

@DataClassEntityField
public class IncrementalBackupSchedule {
    /**
     * Three minutes in milliseconds: the delay before the first full backup when none has been
     * made yet.
     */
    public static final long NOW_BACKUP_TIMEOUT = DateUtils.MILLIS_PER_MINUTE * 3;
    /**
     * Order matters for ties: the scan keeps the first type with the earliest time, so a full
     * backup wins over a differential or log backup due at the same moment.
     */
    public static final DatabaseBackupType[] BACKUP_PART_PRIORITY = new DatabaseBackupType[] {
            DatabaseBackupType.DATABASE,
            DatabaseBackupType.DATABASE_DIFFERENTIAL,
            DatabaseBackupType.LOG
    };

    @Nullable
    Date baseDate;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Map<DatabaseBackupType, Long> intervals = new EnumMap<DatabaseBackupType, Long>(DatabaseBackupType.class);

    @Nullable
    public Date getBaseDate() {
        return baseDate;
    }

    public void setBaseDate(@Nullable Date baseDate) {
        this.baseDate = DateUtils.copyDate(baseDate);
    }

    public void setBackupInterval(DatabaseBackupType backupPart, Long intervalMillis) {
        intervals.put(backupPart, intervalMillis);
    }

    public Long getBackupInterval(DatabaseBackupType backupPart) {
        return intervals.get(backupPart);
    }

    /**
     * Log backups also require full backups to be enabled, so a log interval alone does not make
     * isLogBackupEnabled true.
     */
    public boolean isFullBackupEnabled() {
        return baseDate != null && intervals.get(DatabaseBackupType.DATABASE) != null && intervals.get(DatabaseBackupType.DATABASE) != 0;
    }

    public boolean isLogBackupEnabled() {
        return isFullBackupEnabled()
                && intervals.get(DatabaseBackupType.LOG) != null
                && intervals.get(DatabaseBackupType.LOG) != 0;
    }

    /** Возвращает время следующего запуска бэкапа любого типа и соответствующий тип бэкапа. */
    @Nullable
    public Pair<DatabaseBackupType, Date> getNextBackupSchedule(IncrementalBackupState backupState) {
        if(isFullBackupEnabled()) {
            // A missing state, or a state without a full backup date, means no full backup has
            // been recorded, so one is requested three minutes from now instead of waiting for the
            // grid.
            if(backupState == null || backupState.getFullBackupDate() == null) {
                return Pair.with(DatabaseBackupType.DATABASE, new Date(System.currentTimeMillis() + NOW_BACKUP_TIMEOUT));
            }
        }
        return getNextBackupSchedule(new Date());
    }

    /** Возвращает время следующего запуска бэкапа любого типа и соответствующий тип бэкапа. */
    @Nullable
    public Pair<DatabaseBackupType, Date> getNextBackupSchedule(Date dateTime) {
        Pair<DatabaseBackupType, Date> result = null;
        for(DatabaseBackupType backupType : BACKUP_PART_PRIORITY) {
            Date nextTime = getNextBackupSchedule(backupType, dateTime);
            // The strict before keeps the earlier entry of BACKUP_PART_PRIORITY when two times are
            // equal.
            if(nextTime != null && (result == null || nextTime.before(result.getValue1()))) {
                result = Pair.with(backupType, nextTime);
            }
        }
        return result;
    }

    @Nullable
    public Date getNextBackupSchedule(DatabaseBackupType backupPart, Date dateTime) {
        if(baseDate != null) {
            Long interval = getBackupInterval(backupPart);
            if (interval == null || interval <= 0) {
                return null;
            }

            // When dateTime is at or before the base date, the base date itself is the next run
            // for every enabled type.
            if(baseDate.before(dateTime)) {
                LocalDateTime localNextTime = calculateNextTime(dateTime, interval);
                try{
                    return DateUtils.toDate(localNextTime);
                }catch (Exception e){
                    // If converting the local time back to a Date throws, the time one hour later
                    // is converted instead; a failure there propagates.
                    return DateUtils.toDate(localNextTime.plusHours(1));
                }
            } else {
                return baseDate;
            }
        } else {
            return null;
        }
    }

    private LocalDateTime calculateNextTime(Date dateTime, long interval) {
        LocalDateTime localNextTime;LocalDateTime localBaseTime = DateUtils.toLocalDateTime(baseDate);
        LocalDateTime localCurrentTime = DateUtils.toLocalDateTime(dateTime);
        // Whole-day intervals step in days: with a 7-day period and 10 elapsed days the candidate
        // is base + 7 days, and since that is before the current time it moves to base + 14 days.
        if (interval % DateUtils.MILLIS_PER_DAY == 0) {
            int periodDays = (int) (interval / DateUtils.MILLIS_PER_DAY);
            int elapsedDays = DateUtils.getDaysBetween(localBaseTime, localCurrentTime);
            localNextTime = localBaseTime.plusDays(periodDays * (elapsedDays / periodDays));
            if (localNextTime.isBefore(localCurrentTime)) {
                localNextTime = localNextTime.plusDays(periodDays);
            }
        } else {
            // Otherwise next = current + interval − (elapsed mod interval), in whole seconds: a
            // 900000 ms interval with 1000000 ms elapsed gives current + 900 s − 100 s, which is
            // base + 1800 s.
            long elapsedDuration = Duration.between(localBaseTime, localCurrentTime).toMillis();
            localNextTime = localCurrentTime
                    .plusSeconds(interval / 1000)
                    .minusSeconds((elapsedDuration % interval) / 1000);
        }
        return localNextTime;
    }


}
