/*
 * Lists the kinds of catalogue items: goods, dishes, semi-finished (prepared) products, services,
 * modifiers, outer goods, time rates, and the obsolete petrol kind.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ProductType implements LocalizableName {
    GOODS("Товар"),
    DISH("Блюдо"),
    PREPARED("Заготовка"),
    SERVICE("Услуга"),
    MODIFIER("Модификатор"),
    OUTER("Внешний товар"),
    RATE("Тариф"),
    @Deprecated
    PETROL("Топливо");

    ProductType(@NotNull String name) {
    }
}
