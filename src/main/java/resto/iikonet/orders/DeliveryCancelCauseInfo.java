/*
 * Copies a delivery cancel cause's id, converted to a UUID, and its name into an immutable pair at
 * construction time.
 */
package resto.iikonet.orders;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.front.delivery.DeliveryCancelCause;

public class DeliveryCancelCauseInfo {
    @NotNull
    private final UUID id;
    @NotNull
    private final String name;

    public DeliveryCancelCauseInfo(@NotNull DeliveryCancelCause deliveryCancelCause) {
        this.id = deliveryCancelCause.getId().toUUID();
        this.name = deliveryCancelCause.getName();
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
