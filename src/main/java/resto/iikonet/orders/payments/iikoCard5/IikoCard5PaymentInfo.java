/*
 * TODO-P8 header
 */
package resto.iikonet.orders.payments.iikoCard5;

public class IikoCard5PaymentInfo {
}
