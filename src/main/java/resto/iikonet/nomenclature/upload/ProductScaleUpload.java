/*
 * Product scale (a set of product sizes) uploaded to the cloud service: id, name, deleted flag and
 * the default size (null when none).
 */
package resto.iikonet.nomenclature.upload;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.ProductSize;

public class ProductScaleUpload {
    @NotNull
    private final UUID id;
    private final String name;
    private final boolean deleted;
    @Nullable
    private final UUID defaultSizeId;

    public ProductScaleUpload(@NotNull UUID id, String name, boolean deleted, @Nullable ProductSize defaultSize) {
        this.id = id;
        this.name = name;
        this.deleted = deleted;
        this.defaultSizeId = defaultSize == null ? null : defaultSize.getId().toUUID();
    }
}
