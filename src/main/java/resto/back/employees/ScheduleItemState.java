/*
 * State of a planned shift as the payroll sees it: not yet known, being worked, worked, or
 * missed.
 */
package resto.back.employees;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ScheduleItemState implements LocalizableName {
    UNKNOWN("Неизвестно"),
    WORKING("Отрабатывается"),
    WORKED("Отработана"),
    MISSED("Пропущена");

    ScheduleItemState(@NotNull String name) {
    }
}
