/*
 * Mirrors the internal order service types in the API. A switch converts incoming values to
 * constants, and each constant also keeps its source type for the reverse direction.
 */
package resto.api.v2.entities.dto;

import org.jetbrains.annotations.NotNull;

import resto.api.DisplayableApiException;
import resto.back.sales.OrderServiceType;

public enum OrderServiceTypeDto {
    COMMON(OrderServiceType.COMMON),
    DELIVERY_BY_COURIER(OrderServiceType.DELIVERY_BY_COURIER),
    DELIVERY_PICKUP(OrderServiceType.DELIVERY_PICKUP);

    public static OrderServiceTypeDto convertToDto(OrderServiceType orderServiceType) {
        // A null argument fails here with a NullPointerException, since Java cannot switch on
        // null.
        switch (orderServiceType) {
            case COMMON:
                return COMMON;
            case DELIVERY_BY_COURIER:
                return DELIVERY_BY_COURIER;
            case DELIVERY_PICKUP:
                return DELIVERY_PICKUP;
            // Reached by any internal service type that has no case above.
            default:
                throw new DisplayableApiException(String.format("Unsupported order service type '%s'", orderServiceType.name()));

        }
    }

    /**
     * Source value kept so an API constant can be turned back into the internal type through the
     * getter.
     */
    private OrderServiceType orderServiceType;

    OrderServiceTypeDto(@NotNull OrderServiceType orderServiceType)
    {
        this.orderServiceType = orderServiceType;
    }

    public OrderServiceType getOrderServiceType() {
        return orderServiceType;
    }
}
