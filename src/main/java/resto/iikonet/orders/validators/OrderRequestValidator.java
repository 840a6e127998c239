/*
 * TODO-P8 header
 */
package resto.iikonet.orders.validators;

public class OrderRequestValidator {
}
