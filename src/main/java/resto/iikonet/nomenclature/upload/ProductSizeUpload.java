/*
 * Describes a product size for upload. It links to a product scale through productScaleId and also
 * holds a short name, a priority and a deletion flag. Every field has a setter, so a caller can
 * create an instance and then fill in or correct any value later, including its id.
 */
package resto.iikonet.nomenclature.upload;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProductSizeUpload {
    /**
     * May be null and can be set later, so a size can be created before it has an id and receive
     * one through setId.
     */
    @Nullable
    private UUID id;
    @Nullable
    private String name;
    private boolean isDeleted;
    @NotNull
    private UUID productScaleId;
    @NotNull
    private String shortName;
    private int priority;

    /**
     * Stores each argument as given and does no checks of its own, so a null productScaleId or
     * shortName passed here is kept despite the annotations on those fields.
     */
    public ProductSizeUpload(@Nullable UUID id, @Nullable String name, boolean isDeleted,
                             UUID productScaleId, String shortName, int priority) {
        this.id = id;
        this.name = name;
        this.isDeleted = isDeleted;
        this.productScaleId = productScaleId;
        this.shortName = shortName;
        this.priority = priority;
    }

    @Nullable
    public String getName() {
        return this.name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public UUID getId() {
        return this.id;
    }

    public void setId(@Nullable UUID id) {
        this.id = id;
    }

    public boolean isDeleted() {
        return this.isDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.isDeleted = deleted;
    }

    @NotNull
    public UUID getProductScaleId() {
        return this.productScaleId;
    }

    public void setProductScaleId(UUID productScaleId) {
        this.productScaleId = productScaleId;
    }

    @NotNull
    public String getShortName() {
        return this.shortName;
    }

    public void setShortName(@NotNull String shortName) {
        this.shortName = shortName;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
