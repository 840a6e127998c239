/*
 * A persisted entity that carries one StopListItem together with a mode.
 * StopListService.processSetter reads the mode to decide whether to save the item, to replace
 * every item sharing its key with it, or to delete it. Each instance gets a fresh Guid when built
 * with arguments. The protected no-argument constructor is used for database loading.
 */
package resto.frontnet.stopList;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.utils.math.Decimal;

@DataClass
@FrontSourceEntity
public class StopListSetterByItem extends CachedEntity {

    @NotNull
    private StopListItem stopListItem;
    @NotNull
    private StopListSetterByItemMode mode;

    protected StopListSetterByItem() {
        //db
    }

    public StopListSetterByItem(@NotNull StopListItem stopListItem, @NotNull StopListSetterByItemMode mode) {
        super(Guid.next());
        this.stopListItem = stopListItem;
        this.mode = mode;
    }

    /**
     * Builds a SERVER-type item with a new id, converting the BigDecimal amount to Decimal. It is
     * wrapped in SAVE_OR_UPDATE_ITEM mode, so processing adds or updates this item without
     * clearing others of the same key.
     */
    public static StopListSetterByItem createForSaveOrUpdate(@NotNull Guid productId, @Nullable Guid productSizeId, @Nullable Guid groupId,
                                                             @NotNull BigDecimal amount) {
        StopListItem sli = new StopListItem(Guid.next(), productId, productSizeId, groupId, Decimal.valueOf(amount), StopListItemType.SERVER);
        return new StopListSetterByItem(sli, StopListSetterByItemMode.SAVE_OR_UPDATE_ITEM);
    }

    /**
     * Always returns 0, regardless of the carried item.
     */
    @SuppressWarnings("MethodMayBeStatic")
    public int getItemsCount() {
        return 0;
    }

    @NotNull
    public StopListItem getStopListItem() {
        return stopListItem;
    }

    @NotNull
    public StopListSetterByItemMode getMode() {
        return mode;
    }

}
