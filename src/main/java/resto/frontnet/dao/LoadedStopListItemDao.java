/*
 * Serves stop-list items from the in-memory entity manager in the AEM service context. The
 * constructor builds two indexed views, one keyed by group id and one by the product, size and
 * group triplet, and registers both on the entity manager. Keyed lookups then read those views
 * instead of scanning, while the non-null-group query scans all items. Saves and deletes go
 * through the entity's own save, update and delete methods rather than a Hibernate session. A
 * DeletedEntity is still saved on delete so the deletion is recorded as in the database DAO.
 */
package resto.frontnet.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.deleted.DeletedEntity;
import resto.frontnet.stopList.StopListItem;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IndexedView;
import resto.replication.GlobalRevisionHelper;
import resto.utils.LocalRevisionHelper;

@ServiceContext(RestoContexts.AEM)
public class LoadedStopListItemDao implements StopListItemDao {

    @NotNull
    private final EntityManager entityManager;
    /**
     * Keyed by getGroupId; both ordering argument pairs use the entity id with natural ordering.
     */
    private final IndexedView<StopListItem, Guid, Guid> indexByGroup;
    /**
     * Key is (productId, productSizeId, groupId) in exactly the argument order of
     * getStopListItemsBy, and the lookup below must build its triplet in the same order.
     */
    private final IndexedView<StopListItem, Triplet<Guid, Guid, Guid>, Guid> indexBy;

    public LoadedStopListItemDao(@NotNull final AbstractMemoryEntityManager entityManager) {
        // The view is created as a raw type, which is why the key lambda casts its argument;
        // Predicates.alwaysTrue admits every StopListItem.
        indexByGroup = new DefaultIndexedView(
                "StopListItem_group",
                stopListItem -> ((StopListItem) stopListItem).getGroupId(),
                IndexHashingStrategy.EQUALITY,
                Predicates.alwaysTrue(),
                Entity.FUNCTION_ID, Ordering.natural(),
                Entity.FUNCTION_ID, Ordering.natural()
        );

        indexBy = new DefaultIndexedView(
                "StopListItem_productSizeGroup",
                stopListItem -> Triplet.with(
                        ((StopListItem)stopListItem).getProductId(),
                        ((StopListItem)stopListItem).getProductSizeId(),
                        ((StopListItem)stopListItem).getGroupId()
                ),
                IndexHashingStrategy.EQUALITY,
                Predicates.alwaysTrue(),
                Entity.FUNCTION_ID, Ordering.natural(),
                Entity.FUNCTION_ID, Ordering.natural()
        );

        // Both views are registered only after they are fully built; the queries below depend on
        // the entity manager filling them for StopListItem.
        this.entityManager = entityManager;
        entityManager.addIndexedView(StopListItem.class, indexByGroup);
        entityManager.addIndexedView(StopListItem.class, indexBy);
    }

    @Override
    @NotNull
    public Collection<StopListItem> getAllStopListItems() {
        return entityManager.getAll(StopListItem.class);
    }

    @Override
    @NotNull
    public Collection<StopListItem> getAllStopListItems(int revision) {
        // A negative revision means no revision filter: for example, revision -1 returns the same
        // collection as getAllStopListItems().
        if (revision < 0) {
            return getAllStopListItems();
        }
        throw new NotImplementedException("in-memory revision update request not implemented");
    }

    @Override
    @NotNull
    public Set<Guid> getDeletedStopListItemIds(int revision) {
        // TODO: not implemented
        throw new NotImplementedException("in-memory revision update request not implemented");
    }

    @Override
    @Nullable
    public StopListItem getStopListItemById(@NotNull Guid stopListItemId) {
        return entityManager.get(StopListItem.class, stopListItemId);
    }

    @Override
    @NotNull
    public Collection<StopListItem> getStopListItemsBy(@NotNull Guid productId,
                                                       @Nullable Guid productSizeId,
                                                       @Nullable Guid groupId) {
        // Triplet equality compares all three parts, so a null size or group matches only items
        // whose value is also null, never acting as a wildcard.
        return indexBy.getAll(Triplet.with(productId, productSizeId, groupId));
    }

    @Override
    @NotNull
    public Collection<StopListItem> getStopListItemsForGroup(@Nullable Guid groupId) {
        return indexByGroup.getAll(groupId);
    }

    @Override
    @NotNull
    public Collection<StopListItem> getStopListItemsForNotNullGroup() {
        // No index covers non-null groups, so every item is scanned and the matches are copied
        // into a new list.
        return entityManager.getAll(StopListItem.class)
                .stream()
                .filter(item -> item.getGroupId() != null)
                .collect(Collectors.toList());

    }

    @Override
    public void saveOrUpdateStopListItem(@NotNull StopListItem stopListItem) {
        // The in-memory copy stands in for the stored row in the revision comparison.
        StopListItem stopListItemFromDb = entityManager.get(StopListItem.class, stopListItem.getId());
        if (GlobalRevisionHelper.isShouldUpdate(stopListItemFromDb, stopListItem)) {
            LocalRevisionHelper.updateRevisionPart(stopListItem);
            // A missing stored copy selects save(), an existing one update(); for example, an id
            // never saved before goes through save().
            if (stopListItemFromDb == null) {
                stopListItem.save();
            } else {
                stopListItem.update();
            }
        }
    }

    @Override
    public void deleteStopListItem(@NotNull StopListItem stopListItem) {
        // No existence check is made here; callers that need one use deleteStopListItemIfExists.
        DeletedEntity deletedEntity = new DeletedEntity(stopListItem, null);
        deletedEntity.save();
        stopListItem.delete();
    }
    
}
