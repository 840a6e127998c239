/*
 * Kind of a budget article: an accounting account, a group of the profit and loss hierarchy, or
 * one of the daily figures of a monthly budget (income, number of cheques, average cheque).
 */
package resto.back.reports.budget;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum BudgetPlanNodeType implements LocalizableName {
    ACCOUNT("Счет"),
    GROUP("Группа"),
    MONTHLY_INCOME("Выручка"),
    MONTHLY_CHEQUES_NUM("Количество чеков"),
    MONTHLY_AVERAGE_CHEQUE("Средний чек");

    BudgetPlanNodeType(@NotNull String name) {
    }
}
