/*
 * OLAP value of how a delivery order reaches the guest: brought by a courier or picked up.
 */
package resto.back.sales;

import resto.db.DataClass;

@DataClass
public enum DeliveryType {
    COURIER,
    PICKUP
}
