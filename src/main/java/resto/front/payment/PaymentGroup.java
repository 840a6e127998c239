/*
 * Group a payment type belongs to: cash, bank cards, other non-cash payments or write-offs.
 */
package resto.front.payment;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum PaymentGroup {
    CASH,
    CARD,
    NON_CASH,
    WRITEOFF
}
