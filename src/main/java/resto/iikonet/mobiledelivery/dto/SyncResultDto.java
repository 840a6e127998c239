/*
 * Reply to a courier mobile app synchronization: the error status, the orders sent in full, the
 * orders sent as short state, and the orders whose changes conflicted with the server.
 */
package resto.iikonet.mobiledelivery.dto;

import java.util.List;
import java.util.UUID;

public class SyncResultDto {
    private ErrorStatus error;
    private List<MobileDeliveryOrder> fullDescOrders;
    private List<UpdateDeliveryOrderDto> partiallyDescOrders;
    private List<UUID> conflicts;

    public void setError(ErrorStatus error) {
        this.error = error;
    }

    public void setFullDescOrders(List<MobileDeliveryOrder> fullDescOrders) {
        this.fullDescOrders = fullDescOrders;
    }

    public void setPartiallyDescOrders(List<UpdateDeliveryOrderDto> partiallyDescOrders) {
        this.partiallyDescOrders = partiallyDescOrders;
    }

    public void setConflicts(List<UUID> conflicts) {
        this.conflicts = conflicts;
    }
}
