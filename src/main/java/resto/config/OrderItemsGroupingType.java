/*
 * How the items of an order are grouped on the front.
 */
package resto.config;

public enum OrderItemsGroupingType {
    GUESTS
}
