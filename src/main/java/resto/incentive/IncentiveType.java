/*
 * What an incentive program counts: the employee's own sales, the sales of given cooking place
 * types, the orders served, or the orders delivered by a courier.
 */
package resto.incentive;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum IncentiveType implements LocalizableName {
    PERSONAL_REVENUE("Личная выручка"),
    COOKING_PLACE_TYPE_REVENUE("Выручка по типам мест приготовления"),
    ORDER("Заказы"),
    COURIER_ORDER("Заказы курьера");

    IncentiveType(@NotNull String name) {
    }
}
