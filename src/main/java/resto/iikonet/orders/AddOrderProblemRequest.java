/*
 * TODO-P8 header
 */
package resto.iikonet.orders;

public class AddOrderProblemRequest {
}
