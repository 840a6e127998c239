/*
 * Additional data of a loyalty card (version 5) payment in an external order: the guest's external
 * id, its type and the marketing discount sum, read from the payment's JSON.
 */
package resto.iikonet.orders.payments.iikoCard5;

import resto.iikonet.orders.payments.IikoNetPaymentInfo;

public class IikoCard5PaymentInfo extends IikoNetPaymentInfo {

    public IikoCard5PaymentInfo() {
    }
}
