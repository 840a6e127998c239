/*
 * Converts a product category between the internal ProductCategory entity and a flat transfer
 * record keyed by an integer external id. toExternal reads the id from the ExportContext mapping
 * and copies the name, the deleted flag and the mapping metadata. toInternal gets or creates the
 * category through the ImportResolvingStrategy cache, using the id as a string key. It then copies
 * only the fields that differ and reports through onInitialized whether anything changed.
 */
package resto.transfer.menu;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductCategory;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.CafeSetup;
import resto.transfer.ExportContext;
import resto.transfer.ExportNotFoundBehavior;
import resto.transfer.ImportResolvingStrategy;

@DataClass
public class ExternalProductCategory {
    private int id;

    private String name;

    /**
     * Boxed so the value can be absent; isDeleted reads null as false.
     */
    @DefaultNull
    private Boolean deleted = false;

    @DefaultNull
    private String externalMappingId;

    @DefaultNull
    private String externalType;

    public ExternalProductCategory() {
    }

    public ExternalProductCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public static @Nullable ExternalProductCategory toExternal(ProductCategory productCategory,
                                                               ExportContext mapping) {
        ExternalProductCategory extProductCategory = new ExternalProductCategory();

        // A null key means the category has no external mapping, so it is left out of the export.
        Integer key = mapping.getIntegerExternalKey(productCategory, ExportNotFoundBehavior.RETURN_NULL);
        if (key == null)
            return null;
        // Key 0 is also left out, but only when the cafe's compatibility flag checked here is set;
        // otherwise 0 is exported as a normal id.
        if (key == 0 && CafeSetup.getCafe().isCompatibilityWithRKeeper()) {
            return null;
        }

        extProductCategory.id = key;
        extProductCategory.name = productCategory.getName();

        extProductCategory.externalType = mapping.getMappingExternalType(productCategory);
        extProductCategory.externalMappingId = mapping.getMappingDescription(productCategory);
        extProductCategory.deleted = productCategory.isDeleted();

        return extProductCategory;
    }

    @NotNull
    public static ProductCategory getOrCreateProductCategory(@NotNull String id,
                                                             @NotNull ImportResolvingStrategy resolvingStrategy) {
        // The factory runs only on a cache miss and gives a new Guid with an empty name, which
        // toInternal then overwrites with the imported name.
        return resolvingStrategy.getOrCreateCachedEntity(ProductCategory.class, id,
                () -> new ProductCategory(Guid.next(), ""));
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalMappingId() {
        return externalMappingId;
    }

    public boolean isDeleted() {
        return deleted == null ? false : deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public ProductCategory toInternal(ImportResolvingStrategy resolvingStrategy) {
        // The int id becomes the cache key, for example 7 becomes "7", so the same external id
        // resolves to the same cached category.
        ProductCategory pc = getOrCreateProductCategory(String.valueOf(id), resolvingStrategy);
        boolean changed = false;

        if (!Objects.equal(name, pc.getName())) {
            changed = true;
            pc.setNameLocal(name);
        }

        boolean isDeletedNow = isDeleted();
        if (isDeletedNow != pc.isDeleted()) {
            changed = true;
            pc.setDeleted(isDeletedNow);
        }
        // The changed flag is true only if the name or the deleted state was actually altered
        // above.
        resolvingStrategy.onInitialized(pc, changed);
        return pc;
    }
}
