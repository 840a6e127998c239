/*
 * Section of an employee report a column belongs to: the employee's role, the schedule, the
 * attendance, the tariff, the sales, the transactions, with penalties, additions and deductions
 * apart, or none.
 */
package resto.back.employees.reports;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum EmployeeReportColumnGroup implements LocalizableName {
    NONE(""),
    ROLE("Должность"),
    SCHEDULE("График"),
    ATTENDANCE("Явки"),
    TARIFF("Тариф"),
    SALES("Продажи"),
    TRANSACTIONS("Начисления и выплаты"),
    PENALTY("Штрафы"),
    ADDITIONS("Начисления"),
    DEDUCTIONS("Удержания");

    EmployeeReportColumnGroup(@NotNull String name) {
    }
}
