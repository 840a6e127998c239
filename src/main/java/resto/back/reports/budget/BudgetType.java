/*
 * Kind of a budget plan: an annual profit and loss budget by month, or a monthly budget by day.
 */
package resto.back.reports.budget;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum BudgetType implements LocalizableName {
    PNL("Бюджет доходов и расходов"),
    MON("Месячный план");

    BudgetType(@NotNull String name) {
    }
}
