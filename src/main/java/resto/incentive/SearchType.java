/*
 * Which menu items an incentive program counts: the whole menu, or the products, product groups or
 * product categories it lists.
 */
package resto.incentive;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum SearchType implements LocalizableName {
    ALL_MENU("Всё меню"),
    PRODUCT("Продукты"),
    GROUP("Группы"),
    CATEGORY("Категории");

    SearchType(@NotNull String name) {
    }
}
