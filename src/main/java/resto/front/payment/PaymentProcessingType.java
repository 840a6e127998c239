/*
 * Who processes a payment of a payment type: the system itself (INTERNAL) or an outside payment
 * service (EXTERNAL).
 */
package resto.front.payment;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum PaymentProcessingType {
    INTERNAL,
    EXTERNAL
}
