/*
 * Lists synchronization states with a priority that decides, through tryReplaceWith, which state
 * may overwrite another; states with priority above zero count as priority states.
 */
package resto.chain.monitoring;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum SynchroEntityStatus implements LocalizableName {

    SUCCESS(0, "Нормальная работа"),
    FAILED(1, "Есть ошибки"),
    MISSED(0, "Пропущен запланированый обмен"),
    SCHEDULE_MISSED(0, "Расписание не задано"),
    DISCONNECTED(0, "RMS отключен"),
    NODATA(0, "Нет данных для отправки"),
    FORCED(1, "Запрошен обмен");

    private final int priority;

    SynchroEntityStatus(int priority, @NotNull String name) {
        this.priority = priority;
    }

    @NotNull
    public SynchroEntityStatus tryReplaceWith(@NotNull SynchroEntityStatus newStatus) {
        // A new status wins when its priority is at least the current one: FAILED (1) replaced by
        // FORCED (1) gives FORCED, but replaced by NODATA (0) it stays FAILED.
        return (newStatus.priority >= priority) ? newStatus : this;
    }

    public boolean isPriorityStatus() {
        return priority > 0;
    }
}
