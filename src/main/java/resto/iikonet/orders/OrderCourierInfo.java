/*
 * Courier of a delivery order, as sent to the cloud service: the courier's id and last known
 * location (null when unknown).
 */
package resto.iikonet.orders;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrderCourierInfo {
    @NotNull
    private final UUID courierId;
    @Nullable
    private final LocationInfo location;

    public OrderCourierInfo(@NotNull UUID courierId, @Nullable LocationInfo location) {
        this.courierId = courierId;
        this.location = location;
    }
}
