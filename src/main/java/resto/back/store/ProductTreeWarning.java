/*
 * Problems of a product's write-off setup shown in the product tree: the chart's write-off
 * strategy does not suit the product, the chart is empty, it uses deleted products, a product that
 * needs a chart has none, or (for a group) some of its products have warnings.
 */
package resto.back.store;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum ProductTreeWarning implements LocalizableName {
    WRONG_WRITEOFF_STRATEGY("Неверный способ списания"),
    EMPTY_ASSEMBLY_CHART("Пустая технологическая карта"),
    ASSEMBLY_CHART_CONTAINS_DELETED_ITEMS("Технологическая карта содержит удалённые продукты"),
    MISSED_ASSEMBLY_CHART("Нет технологической карты"),
    GROUP_HAS_WARNINGS("В группе есть продукты с предупреждениями");

    ProductTreeWarning(@NotNull String name) {
    }
}
