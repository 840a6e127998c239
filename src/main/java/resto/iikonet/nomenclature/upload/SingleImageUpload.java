/*
 * Immutable record of one image upload: its own id, the id and optional type of the product-tree
 * entity it belongs to, a CRM identifier and optional image content. Every value is fixed in the
 * constructor, and only the entity type and the image may be null.
 */
package resto.iikonet.nomenclature.upload;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleImageUpload {

    @NotNull
    private final UUID id;

    @NotNull
    private final UUID entityId;

    @Nullable
    private final AbstractProductTreeEntityType entityType;

    @NotNull
    private final String crmId;

    @Nullable
    private final String image;

    /**
     * Stores the arguments as given, with no null checks or validation.
     */
    public SingleImageUpload(@NotNull UUID id,
                             @NotNull UUID entityId,
                             @Nullable AbstractProductTreeEntityType entityType,
                             @NotNull String crmId,
                             @Nullable String image) {
        this.id = id;
        this.entityId = entityId;
        this.entityType = entityType;
        this.crmId = crmId;
        this.image = image;
    }

    @NotNull
    public UUID getId() {
        return id;
    }

    @NotNull
    public UUID getEntityId() {
        return entityId;
    }

    @Nullable
    public AbstractProductTreeEntityType getEntityType() {
        return entityType;
    }

    @NotNull
    public String getCrmId() {
        return crmId;
    }

}
