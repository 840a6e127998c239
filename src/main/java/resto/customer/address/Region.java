/*
 * Holds a read-only copy of a region taken from the front reserve Region, with its id converted to
 * a UUID and its name and revision number copied.
 */
package resto.customer.address;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class Region {

    @NotNull
    private final UUID id;

    @NotNull
    private final String name;

    private final int externalRevision;

    protected Region() {

        this.id = null;

        this.name = null;

        this.externalRevision = 0;
    }


    public Region(@NotNull resto.front.reserve.Region region) {
        // The source id is turned into a plain java.util.UUID here, so callers never handle the
        // front-side id type.
        this.id = region.getId().toUUID();
        this.name = region.getName();
        this.externalRevision = region.getRevision();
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
