/*
 * How the plan value of a budget item is given: as an absolute amount.
 */
package resto.back.reports.budget;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum BudgetPlanItemValueType implements LocalizableName {
    ABSOLUTE("Сумма");

    BudgetPlanItemValueType(@NotNull String name) {
    }
}
