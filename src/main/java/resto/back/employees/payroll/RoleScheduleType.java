/*
 * How the work of an employee in a role is paid: per worked session (shift), per worked time, or
 * as a steady monthly salary.
 */
package resto.back.employees.payroll;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;
import resto.db.hibernate.type.EnumeratedAsString;

@DataClassEntityField
public enum RoleScheduleType implements LocalizableName, EnumeratedAsString {
    BYSESSION("Посменно"),
    BYTIME("Повременно"),
    STEADY_SALARY("Оклад");

    RoleScheduleType(@NotNull String name) {
    }
}
