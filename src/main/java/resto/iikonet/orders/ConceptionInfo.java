/*
 * Conception of a delivery order, as sent to the cloud service: its id and name.
 */
package resto.iikonet.orders;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import resto.config.Conception;

public class ConceptionInfo {
    @NotNull
    private final UUID id;
    private final String name;

    public ConceptionInfo(@NotNull Conception conception) {
        this.id = conception.getId().toUUID();
        this.name = conception.getName();
    }
}
