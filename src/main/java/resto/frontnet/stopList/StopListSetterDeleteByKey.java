/*
 * A persisted request to delete every stop-list item matching a product, an optional size and an
 * optional group. processSetter passes these three fields straight to deleteStopListItemsBy.
 */
package resto.frontnet.stopList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.FrontSourceEntity;
import resto.db.Guid;

@DataClass
@FrontSourceEntity
public class StopListSetterDeleteByKey extends CachedEntity {

    @NotNull
    private Guid productId;
    @Nullable
    private Guid productSizeId;
    @Nullable
    private Guid groupId;

    protected StopListSetterDeleteByKey() {
    }

    /**
     * Gets a fresh Guid. Null size or group ids are stored as given and form part of the deletion
     * key.
     */
    public StopListSetterDeleteByKey(@NotNull Guid productId, @Nullable Guid productSizeId, @Nullable Guid groupId) {
        super(Guid.next());

        this.productId = productId;
        this.productSizeId = productSizeId;
        this.groupId = groupId;
    }

    /**
     * Always returns 0, independent of the stored key.
     */
    @SuppressWarnings("MethodMayBeStatic")
    public int getItemsCount() {
        return 0;
    }

    @NotNull
    public Guid getProductId() {
        return productId;
    }

    @Nullable
    public Guid getProductSizeId() {
        return productSizeId;
    }

    @Nullable
    public Guid getGroupId() {
        return groupId;
    }
}
