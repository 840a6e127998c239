/*
 * Lists the two VAT accounting options, VAT included in the price or not, each with a display
 * label; getDefault picks the included one.
 */
package resto.back.store.recompute;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

/**
 * Варианты учета Ндс.
 */
@DataClassEntityField
public enum VatAccounting implements LocalizableName {
    VAT_INCLUDED_IN_PRICE("НДС включен"), VAT_NOT_INCLUDED_IN_PRICE("НДС не включен");

    VatAccounting(@NotNull String name) {}

    public static VatAccounting getDefault() {
        return VAT_INCLUDED_IN_PRICE;
    }
}
