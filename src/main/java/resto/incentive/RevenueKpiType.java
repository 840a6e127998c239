/*
 * Which revenue figure of a month decides the revenue level of a monthly program: the revenue
 * itself, its share of the total revenue, or the revenue per hour worked.
 */
package resto.incentive;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum RevenueKpiType implements LocalizableName {
    DIRECT_REVENUE("Выручка"),
    PERCENT_OF_TOTAL_REVENUE("Процент от общей выручки"),
    REVENUE_PER_HOUR("Выручка в час");

    RevenueKpiType(@NotNull String name) {
    }
}
