/*
 * TODO-P8 header
 */
package resto.iikonet.orders.payments.iikoCard51;

public class IikoCard51PaymentInfo {
}
