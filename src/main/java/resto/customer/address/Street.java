/*
 * Holds a read-only copy of a street taken from the front address Street. The copy keeps the
 * street's id and its city's id as UUIDs, its name and its deleted flag. The external id is kept
 * as the classifier id, and the revision is kept too.
 */
package resto.customer.address;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;

public class Street {

    @NotNull
    private final UUID id;

    @Nullable
    private final UUID cityId;

    @NotNull
    private final String name;

    private final boolean deleted;

    @Nullable
    private final String classifierId;

    private final int externalRevision;

    @ConstructorWithoutArgs
    protected Street() {

        this.id = null;

        this.name = null;

        this.cityId = null;

        this.classifierId = null;

        this.deleted = false;

        this.externalRevision = 0;
    }

    public Street(@NotNull resto.front.address.Street street) {

        this.name = street.getName();

        // getCity() is checked before its id is read, so a street with no city leaves cityId null
        // instead of throwing.
        this.cityId = street.getCity() != null ? street.getCity().getId().toUUID() : null;

        this.id = street.getId().toUUID();

        // The external id may be absent, so classifierId stays nullable, unlike the other
        // identifying fields.
        this.classifierId = street.getExternalId();

        // Deleted streets are still copied, and callers tell them apart through isDeleted().
        this.deleted = street.isDeleted();

        this.externalRevision = street.getRevision();
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public UUID getCityId() {
        return cityId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Nullable
    public String getClassifierId() {
        return classifierId;
    }
}
