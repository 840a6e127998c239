/*
 * Status of a payment item of an order: new, or processed (the payment went through).
 */
package resto.front.order;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum PaymentItemStatus {
    NEW,
    PROCESSED
}
