/*
 * Sales data that incentive programs are calculated on: an order or an order item that knows both
 * its cash session and its order.
 */
package resto.back.sales;

public interface IncentiveBase extends SessionBase, OrderBase {
}
