/*
 * What a fixed markup is applied to when prices are built: the cost price of the product or its
 * previous sale price.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ProductPriceMarkupPriceSourceKind implements LocalizableName {
    COST_PRICE("Себестоимость"),
    PREVIOUS_PRICE("Предыдущая цена");

    ProductPriceMarkupPriceSourceKind(@NotNull String name) {
    }
}
