/*
 * How the loyalty card service looks a guest up, as delivery plugins send it: by phone, card number,
 * card track or payment token.
 */
package resto.frontDelivery.dto.paymentitem.noncash.iikoCard51;

import resto.db.DataClass;

@DataClass
public enum IikoCard51SearchScopeDto {
    PHONE,
    CARD_NUMBER,
    CARD_TRACK,
    PAYMENT_TOKEN
}
