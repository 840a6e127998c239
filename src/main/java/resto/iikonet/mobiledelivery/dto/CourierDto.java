/*
 * Immutable courier DTO pairing a UUID with a name, both set once through the public constructor.
 */
package resto.iikonet.mobiledelivery.dto;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class CourierDto {

    private final UUID id;
    private final String name;

    @SuppressWarnings("unused")
    protected CourierDto() {
        this.id = null;
        this.name = null;
    }

    public CourierDto(@NotNull final UUID id, @NotNull final String name) {
        this.id = id;
        this.name = name;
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
