/*
 * Holds one city as it is sent in an upload, copied field by field from the front-end address city
 * when the request is built; its external id is kept as classifierId, and the object is not
 * changed after construction.
 */
package resto.iikonet.cities;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;

public class City {

    @NotNull
    private final UUID id;
    @NotNull
    private final String name;
    private final boolean deleted;
    @Nullable
    private final String classifierId;
    @Nullable
    private final String additionalInfo;

    private final int externalRevision;

    @ConstructorWithoutArgs
    protected City() {
        this.id = null;
        this.name = null;
        this.classifierId = null;
        this.additionalInfo = null;
        this.deleted = false;
        this.externalRevision = 0;
    }

    public City(@NotNull resto.front.address.City city) {
        // The front-end id is converted with toUUID, so the uploaded city keeps the same identity
        // as its source.
        this.id = city.getId().toUUID();
        this.name = city.getName();
        this.classifierId = city.getExternalId();
        this.additionalInfo = city.getAdditionalInfo();
        this.deleted = city.isDeleted();
        this.externalRevision = city.getRevision();
    }

    public @NotNull UUID getId() {
        return id;
    }

    public @NotNull String getName() {
        return name;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public @Nullable String getClassifierId() {
        return classifierId;
    }

    public @Nullable String getAdditionalInfo() {
        return additionalInfo;
    }
}
