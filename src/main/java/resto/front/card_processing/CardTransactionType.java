/*
 * What a card processing transaction does with the card: a payment from it, a refill of it, its
 * activation, or the cancellation of an earlier transaction.
 */
package resto.front.card_processing;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum CardTransactionType {
    PAYMENT,
    REFILL,
    ACTIVATION,
    CANCEL
}
