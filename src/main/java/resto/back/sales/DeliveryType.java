/*
 * OLAP value of how a delivery order reaches the guest: brought by a courier or picked up.
 */
package resto.back.sales;

public enum DeliveryType {
    COURIER,
    PICKUP
}
