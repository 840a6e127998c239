/*
 * Backup settings held as a field of an entity: the incremental backup schedule and state, the
 * last events purge time, how many backups to keep, and whether to rebuild indexes or clear logs.
 * The older timer schedule, time and weekday fields are deprecated but keep their defaults and
 * accessors. A new object keeps five backups, rebuilds indexes, does not clear logs, and uses a
 * once-a-day schedule at 08:00 with weekday 0.
 */
package resto.db.maintenance;

import java.time.LocalTime;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.ObsoleteFields;
import resto.db.OldName;
import resto.db.maintenance.backup.settings.IncrementalBackupSchedule;
import resto.db.maintenance.backup.settings.IncrementalBackupState;
import resto.utils.DateUtils;
import resto.utils.DayTime;

/**
 * Настройки бэкапа.
 */
@DataClassEntityField
@ObsoleteFields("eventsDaysToStore")
public class BackupSettings {

    /**
     * Расписание создания резервных копий БД.
     */
    @DefaultNull
    private IncrementalBackupSchedule backupSchedule = new IncrementalBackupSchedule();

    /**
     * Текущее состояние создания инкрементных копий.
     */
    @DefaultNull
    private IncrementalBackupState backupState = new IncrementalBackupState();

    /**
     * Время выполнения задачи "Очистка таблицы событий".
     */
    @DefaultNull
    private Date lastEventsPurge;

    @Deprecated
    private BackupTimerSchedule schedule = BackupTimerSchedule.ONE_PER_DAY;

    /**
     * Stored as DayTime but exposed as LocalTime, with the accessors converting in each direction,
     * so this default reads back as LocalTime 08:00.
     */
    @Deprecated
    private DayTime backupTime = DayTime.of(8, 0);

    /**
     * Если используется еженедельная архивация, день недели
     */
    @Deprecated
    private @OldName("DayOfWeek") int dayOfWeek = 0;

    /**
     * Количество хранимых бэкапов
     */
    private int numberOfBackups = 5;

    /**
     * Нужно ли перестраивать индексы
     */
    private boolean rebuildIndexes = true;

    /**
     * Нужно ли очищать логи при бэкапе
     */
    @DefaultBool(false)
    private boolean clearLogs = false;

    @Deprecated
    public BackupTimerSchedule getSchedule() {
        return schedule;
    }

    @Deprecated
    public void setSchedule(BackupTimerSchedule schedule) {
        this.schedule = schedule;
    }

    @Deprecated
    public LocalTime getBackupTime() {
        return backupTime.toLocalTime();
    }

    @Deprecated
    public void setBackupTime(LocalTime backupTime) {
        this.backupTime = DayTime.of(backupTime);
    }

    @Deprecated
    public int getDayOfWeek() {
        return dayOfWeek;
    }

    @Deprecated
    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public int getNumberOfBackups() {
        return numberOfBackups;
    }

    /**
     * Accepts any int without bounds checking, including zero or negative values.
     */
    public void setNumberOfBackups(int numberOfBackups) {
        this.numberOfBackups = numberOfBackups;
    }

    public boolean isRebuildIndexes() {
        return rebuildIndexes;
    }

    public void setRebuildIndexes(boolean rebuildIndexes) {
        this.rebuildIndexes = rebuildIndexes;
    }

    public boolean isClearLogs() {
        return clearLogs;
    }

    public void setClearLogs(boolean clearLogs) {
        this.clearLogs = clearLogs;
    }

    /**
     * Unlike getBackupState, this getter is not declared NotNull, so it returns whatever the
     * setter last stored, null included.
     */
    public IncrementalBackupSchedule getBackupSchedule() {
        return backupSchedule;
    }

    public void setBackupSchedule(IncrementalBackupSchedule backupSchedule) {
        this.backupSchedule = backupSchedule;
    }

    @NotNull
    public IncrementalBackupState getBackupState() {
        return backupState;
    }

    /**
     * Stores the argument without a check, so callers must keep the NotNull promise that
     * getBackupState makes.
     */
    public void setBackupState(@NotNull IncrementalBackupState backupState) {
        this.backupState = backupState;
    }

    public Date getLastEventsPurge() {
        return lastEventsPurge;
    }

    /**
     * Passes the date through DateUtils.copyDate, while the getter returns the stored object
     * itself.
     */
    public void setLastEventsPurge(Date lastEventsPurge) {
        this.lastEventsPurge = DateUtils.copyDate(lastEventsPurge);
    }
}
