/*
 * How a loyalty card (version 5.1) payment finds the guest by its credential: phone, card number,
 * card track or payment token.
 */
package resto.iikonet.orders.payments.iikoCard51;

public enum IikoCard51SearchScope {
    PHONE,
    CARD_NUMBER,
    CARD_TRACK,
    PAYMENT_TOKEN
}
