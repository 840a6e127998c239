/*
 * Whether an attendance entry marks the employee as present at work or absent from it.
 */
package resto.back.employees;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum AttendanceStatus implements LocalizableName {
    PRESENCE("Явка"),
    ABSENCE("Неявка");

    AttendanceStatus(@NotNull String name) {
    }
}
