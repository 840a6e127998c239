/*
 * Request of a courier (through the cloud service) to mark a delivery order as delivered or not
 * delivered, with the actual delivery time.
 */
package resto.iikonet.orders;

import java.util.Date;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class SetOrderDeliveredRequest {
    private UUID orderId;
    private UUID courierId;
    private boolean delivered;
    @Nullable
    private Date actualDeliveryTime;

    public UUID getOrderId() {
        return orderId;
    }

    public UUID getCourierId() {
        return courierId;
    }

    public boolean isDelivered() {
        return delivered;
    }

    @Nullable
    public Date getActualDeliveryTime() {
        return actualDeliveryTime;
    }
}
