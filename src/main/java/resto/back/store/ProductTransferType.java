/*
 * Two product transfer kinds, advance and credit payment, each declared with a display name.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ProductTransferType implements LocalizableName{
    ADVANCE("Аванс"),
    CREDITPAY("Оплата кредита");

    ProductTransferType(@NotNull String name) {
    }
}
