/*
 * Request of the cloud service to add a problem text to a delivery order.
 */
package resto.iikonet.orders;

import resto.db.Guid;

public class AddOrderProblemRequest {
    private Guid orderId;
    private String problemText;

    public Guid getOrderId() {
        return orderId;
    }

    public String getProblemText() {
        return problemText;
    }
}
