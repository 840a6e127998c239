/*
 * State of an employee's availability entry (an absence or a wish): newly entered, approved by a
 * manager, or deleted.
 */
package resto.back.employees.planning.model;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EmployeeAvailabilityEntryStatus implements LocalizableName {
    NEW("Новая"),
    APPROVED("Утверждена"),
    DELETED("Удалена");

    EmployeeAvailabilityEntryStatus(@NotNull String name) {
    }
}
