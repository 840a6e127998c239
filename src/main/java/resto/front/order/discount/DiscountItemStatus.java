/*
 * Status of a discount or surcharge of an order: new, or applied (the order was paid with it).
 */
package resto.front.order.discount;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DiscountItemStatus {
    NEW,
    APPLIED
}
