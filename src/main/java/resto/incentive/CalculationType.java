/*
 * How the reward of an incentive program is computed from what is counted: a fixed sum per counted
 * unit, or a percent of the counted sum.
 */
package resto.incentive;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum CalculationType implements LocalizableName {
    FIXED("Фиксированная сумма"),
    PERCENT("Процент");

    CalculationType(@NotNull String name) {
    }
}
