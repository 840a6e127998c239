/*
 * How the loyalty card service looks a guest up for a payment item: by phone, card number, card
 * track or payment token.
 */
package resto.delivery.paymentitem.noncash.iikoCard51;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum IikoCard51SearchScope {
    PHONE,
    CARD_NUMBER,
    CARD_TRACK,
    PAYMENT_TOKEN
}
