/*
 * Immutable pair linking a customer's rmsId to its iikoNetId.
 */
package resto.iikonet.customers;

import java.util.UUID;

import javax.validation.constraints.NotNull;

public class CustomerBinding {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final UUID rmsId;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final UUID iikoNetId;

    /**
     * The constructor does not check for null; the NotNull annotations only take effect where a
     * validator or analysis tool runs.
     */
    public CustomerBinding(UUID rmsId, UUID iikoNetId) {
        this.rmsId = rmsId;
        this.iikoNetId = iikoNetId;
    }

    @org.jetbrains.annotations.NotNull
    public UUID getRmsId() {
        return rmsId;
    }

    @org.jetbrains.annotations.NotNull
    public UUID getIikoNetId() {
        return iikoNetId;
    }
}
