/*
 * Guest of a delivery order, as sent to the cloud service: id and name.
 */
package resto.iikonet.orders;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.delivery.order.DeliveryOrderGuest;

public class OrderGuest {
    @NotNull
    private final UUID id;
    private final String name;

    public OrderGuest(@NotNull DeliveryOrderGuest guest) {
        this.id = guest.getId().toUUID();
        this.name = guest.getName();
    }
}
