/*
 * Carries one restaurant section as an id, a name and a revision, all set once in the constructor
 * and never changed afterwards.
 */
package resto.iikonet.rmsSettings;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class RestaurantSection {

    @NotNull
    private final UUID id;

    @NotNull
    private final String name;

    private final int revision;

    public RestaurantSection(@NotNull UUID id, @NotNull String name, int revision) {
        this.id = id;
        this.name = name;
        this.revision = revision;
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
