/*
 * What applies the discount of a discount type on the front: the device that reads discount cards
 * for card discounts. Discount types without such a device (service fees) have none.
 */
package resto.front.order.discount;

public interface IDiscountDriver {
}
