/*
 * Delivery defaults of the server: the delivery restrictions a new database starts with (no
 * restrictions used), which are copied before they are saved.
 */
package resto.front.delivery;

import org.jetbrains.annotations.NotNull;

public enum DeliveryServerConstants {
    INSTANCE;

    @NotNull
    private final DeliveryRestrictions defaultDeliveryRestrictions = new DeliveryRestrictions();

    @NotNull
    public DeliveryRestrictions getDefaultDeliveryRestrictions() {
        return defaultDeliveryRestrictions;
    }
}
