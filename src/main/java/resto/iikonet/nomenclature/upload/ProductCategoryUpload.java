/*
 * Carries a product category for upload. The id and name are fixed at construction, and the
 * deletion flag is the only value that can change afterwards.
 */
package resto.iikonet.nomenclature.upload;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class ProductCategoryUpload {
    @NotNull
    private final UUID id;
    @NotNull
    private final String name;
    /**
     * Starts false because the constructor never sets it; only setDeleted changes it.
     */
    private boolean isDeleted;

    public ProductCategoryUpload(@NotNull UUID id, @NotNull String name) {
        this.id = id;
        this.name = name;
    }

    @NotNull
    public UUID getId() {
        return this.id;
    }

    @NotNull
    public String getName() {
        return this.name;
    }

    public boolean isDeleted() {
        return this.isDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.isDeleted = deleted;
    }
}
