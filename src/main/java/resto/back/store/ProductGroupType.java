/*
 * Kinds of product groups: groups of products and groups of modifiers.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ProductGroupType implements LocalizableName {
    PRODUCTS("Продукты"),
    MODIFIERS("Модификаторы");

    ProductGroupType(@NotNull String name) {
    }
}
