/*
 * Cached persisted tag with a localizable name that belongs to exactly one ProductTagGroup. The
 * group is final and has no setter, so it is fixed when the tag is created.
 */
package resto.back.store;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class ProductTag extends LocalizableNamePersistedEntity {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final ProductTagGroup productTagGroup;

    /**
     * Leaves the group null; only this argument-less constructor can do that.
     */
    @ConstructorWithoutArgs
    protected ProductTag() {
        this.productTagGroup = null;
    }

    public ProductTag(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name,
                      @org.jetbrains.annotations.NotNull ProductTagGroup productTagGroup) {
        super(id, name);
        this.productTagGroup = productTagGroup;
    }

    @org.jetbrains.annotations.NotNull
    public ProductTagGroup getProductTagGroup() {
        return productTagGroup;
    }
}
