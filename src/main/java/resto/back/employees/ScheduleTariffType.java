/*
 * How a schedule type (shift template) is paid: a fixed sum per shift or per hour worked.
 */
package resto.back.employees;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ScheduleTariffType implements LocalizableName {
    FIXED("Фиксированная оплата за смену"),
    PER_HOUR("Почасовая оплата");

    ScheduleTariffType(@NotNull String name) {
    }
}
