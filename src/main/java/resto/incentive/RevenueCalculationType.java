/*
 * Over which period the revenue of a revenue-level program is accumulated: each shift alone, all
 * time, the program's revenue period, or the calendar month.
 */
package resto.incentive;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum RevenueCalculationType implements LocalizableName {
    SHIFT("За смену"),
    ALL("За всё время"),
    PERIOD("За период"),
    MONTH("За месяц");

    RevenueCalculationType(@NotNull String name) {
    }
}
