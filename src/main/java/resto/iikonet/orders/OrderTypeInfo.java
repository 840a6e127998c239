/*
 * Mutable holder for an order type, where the id, name and service type can be replaced through
 * setters while the revision number is fixed when the object is built.
 */
package resto.iikonet.orders;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class OrderTypeInfo {
    @NotNull
    private UUID id;
    @NotNull
    private String name;
    @NotNull
    private String orderServiceType;
    /**
     * Set only in the constructor; unlike the other fields it has no setter, so it keeps the value
     * given at creation for the object's whole life.
     */
    private final int externalRevision;
    public OrderTypeInfo(@NotNull UUID id, @NotNull String name, @NotNull String orderServiceType, int externalRevision) {
        this.id = id;
        this.name = name;
        this.orderServiceType = orderServiceType;
        this.externalRevision = externalRevision;
    }

    @NotNull
    public UUID getId() {
        return this.id;
    }

    public void setId(@NotNull UUID id) {
        this.id = id;
    }

    @NotNull
    public String getName() {
        return this.name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getOrderServiceType() {
        return this.orderServiceType;
    }

    public void setOrderServiceType(@NotNull String orderServiceType) {
        this.orderServiceType = orderServiceType;
    }
}
