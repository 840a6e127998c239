/*
 * What an incentive program pays for: a fixed payment for the counted sales, a reward by the
 * revenue level reached, or a reward by the quantity sold.
 */
package resto.incentive;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum CompensationType implements LocalizableName {
    FIXED_PAYMENT("Фиксированная оплата"),
    REVENUE_LEVEL("По уровню выручки"),
    QUANTITY("По количеству");

    CompensationType(@NotNull String name) {
    }
}
