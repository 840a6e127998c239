/*
 * How an order is served: in the restaurant, delivered by a courier or picked up by the guest.
 * Order types, discount types and tips types are bound to these.
 */
package resto.back.sales;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;
import resto.localization.enums.LocalizableName;

@DataClassEntityField
public enum OrderServiceType implements LocalizableName {
    COMMON("Обычный заказ"),
    DELIVERY_BY_COURIER("Доставка курьером"),
    DELIVERY_PICKUP("Доставка самовывоз");

    OrderServiceType(@NotNull String name) {
    }
}
