/*
 * Request of the cloud service to assign a courier to a delivery order.
 */
package resto.iikonet.orders;

import java.util.UUID;

public class AssignCourierRequest {
    private UUID orderId;
    private UUID courierId;

    public UUID getOrderId() {
        return orderId;
    }

    public UUID getCourierId() {
        return courierId;
    }
}
