/*
 * OLAP value of whether an order is a delivery; orders without delivery data count as not
 * delivery orders.
 */
package resto.back.sales;

import resto.back.reports.MappedBoolean;
import resto.back.sales.dao.OlapNullToDefault;

@OlapNullToDefault("NOT_DELIVERY_ORDER")
public enum DeliveryFlag implements MappedBoolean {
    DELIVERY_ORDER(true),
    NOT_DELIVERY_ORDER(false);

    private final boolean booleanValue;

    DeliveryFlag(boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    @Override
    public Boolean getBooleanValue() {
        return booleanValue;
    }
}
