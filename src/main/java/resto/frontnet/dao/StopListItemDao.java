/*
 * Defines stop-list item access shared by the Hibernate-backed and in-memory DAOs. Implementations
 * supply lookups and single-item save and delete, and the default methods build conditional and
 * bulk deletion on top of them, so both back ends delete in the same way. Every bulk delete copies
 * the query result into a new ArrayList before looping, so the loop never walks a collection that
 * the deletes themselves could change.
 */
package resto.frontnet.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.frontnet.stopList.StopListItem;

public interface StopListItemDao {
    @NotNull
    Collection<StopListItem> getAllStopListItems();

    @NotNull
    Collection<StopListItem> getAllStopListItems(int revision);

    @NotNull
    Set<Guid> getDeletedStopListItemIds(int revision);

    @Nullable
    StopListItem getStopListItemById(@NotNull Guid stopListItemId);

    @NotNull
    Collection<StopListItem> getStopListItemsBy(@NotNull Guid productId,
                                                @Nullable Guid productSizeId,
                                                @Nullable Guid groupId);

    @NotNull
    Collection<StopListItem> getStopListItemsForGroup(@Nullable Guid groupId);


    /**
     * Возвращает все стоп листы с группами
     *
     * @return все стоп листы с группами
     */
    @NotNull
    Collection<StopListItem> getStopListItemsForNotNullGroup();

    void saveOrUpdateStopListItem(@NotNull StopListItem stopListItem);

    void deleteStopListItem(@NotNull StopListItem stopListItem);

    /**
     * The existence check is by id, but the instance passed in, not the fetched copy, is what gets
     * deleted.
     */
    default void deleteStopListItemIfExists(@NotNull StopListItem stopListItem) {
        StopListItem stopListItemFromDb = getStopListItemById(stopListItem.getId());
        if (stopListItemFromDb != null) {
            deleteStopListItem(stopListItem);
        }
    }

    /**
     * The group id is passed to getStopListItemsForGroup unchanged, including null, and each
     * matching item is deleted one by one.
     */
    default void deleteAllStopListItems(@Nullable Guid groupId) {
        final Collection<StopListItem> stopListItems = getStopListItemsForGroup(groupId);
        for (StopListItem stopListItem : new ArrayList<>(stopListItems)) {
            deleteStopListItem(stopListItem);
        }
    }

    /**
     * Удаляет все стоп листы с группами
     */
    default void deleteAllStopListItemsForNotNullGroup() {
        // Deletes only items with a group; items whose group id is null are left alone.
        final Collection<StopListItem> stopListItems = getStopListItemsForNotNullGroup();
        for (StopListItem stopListItem : new ArrayList<>(stopListItems)) {
            deleteStopListItem(stopListItem);
        }
    }

    /**
     * Returns false when nothing matches and true once every match is deleted; for example, two
     * matching items lead to two deleteStopListItem calls and then true.
     */
    default boolean deleteStopListItemsBy(@NotNull Guid productId,
                                          @Nullable Guid productSizeId,
                                          @Nullable Guid groupId) {
        final Collection<StopListItem> stopListItems =
                new ArrayList<>(getStopListItemsBy(productId, productSizeId, groupId));
        if (stopListItems.isEmpty()) {
            return false;
        }

        for (StopListItem stopListItem : stopListItems) {
            deleteStopListItem(stopListItem);
        }

        return true;
    }
}
