/*
 * TODO-P8 header
 */
package resto.iikonet.orders.payments.iikoCard51;

public enum IikoCard51SearchScope {
    CARD_NUMBER,
    CARD_TRACK,
    PAYMENT_TOKEN,
    PHONE
}
