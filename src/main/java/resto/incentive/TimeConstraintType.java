/*
 * Which moment of an order or a dish is checked against the time constraint of an incentive
 * program.
 */
package resto.incentive;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum TimeConstraintType implements LocalizableName {
    DISH_ADDED_TO_ORDER("Добавление блюда в заказ"),
    ORDER_CREATED("Создание заказа"),
    ORDER_CLOSED("Закрытие заказа"),
    ORDER_DELIVERED("Доставка заказа");

    TimeConstraintType(@NotNull String name) {
    }
}
