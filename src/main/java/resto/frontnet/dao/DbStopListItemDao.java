/*
 * Stores and queries stop-list items through Hibernate in the service context marked NOT_AEM, and
 * keeps each item's local revision part current. The constructor registers a listener with the
 * entity manager whose onCreated and onUpdating hooks refresh the revision part, and
 * saveOrUpdateStopListItem also refreshes it itself before saving. Writes happen only when
 * GlobalRevisionHelper judges the incoming copy newer than the stored one. Deletion records a
 * DeletedEntity next to removing the row, and getDeletedStopListItemIds reads those records back
 * by revision.
 */
package resto.frontnet.dao;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractObjectEventListener;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.deleted.DeletedEntity;
import resto.db.deleted.DeletedEntityUtils;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.TypedCriteria;
import resto.frontnet.stopList.StopListItem;
import resto.replication.GlobalRevisionHelper;
import resto.utils.LocalRevisionHelper;

@ServiceContext(RestoContexts.NOT_AEM)
public class DbStopListItemDao implements StopListItemDao {
    public DbStopListItemDao(@NotNull EntityManager entityManager) {
        // The listener goes on the entity manager, not on this DAO, and nothing here removes it
        // again.
        entityManager.addListener(StopListItem.class, new StopListItemRevisionPartListener());
    }

    @Override
    @NotNull
    public Collection<StopListItem> getAllStopListItems() {
        return TypedCriteria.forClass(StopListItem.class).list();
    }

    @Override
    @NotNull
    public Collection<StopListItem> getAllStopListItems(int revision) {
        return HibernateUtil.getAllByRevision(StopListItem.class, revision);
    }

    @Override
    @NotNull
    public Set<Guid> getDeletedStopListItemIds(int revision) {
        return DeletedEntityUtils.listDeletedItemIdsDb(StopListItem.class, revision, null);
    }

    @Override
    @Nullable
    public StopListItem getStopListItemById(@NotNull Guid stopListItemId) {
        return TypedCriteria.forClass(StopListItem.class)
                .add(Entity.ID.isEqualTo(stopListItemId))
                .uniqueResult();
    }

    @Override
    @NotNull
    public Collection<StopListItem> getStopListItemsBy(@NotNull Guid productId,
                                                       @Nullable Guid productSizeId,
                                                       @Nullable Guid groupId) {
        // All three criteria are always added, so a null size or group is handed to isEqualTo
        // rather than being dropped as a filter.
        return TypedCriteria.forClass(StopListItem.class)
            .add(StopListItem.PRODUCT_ID.isEqualTo(productId))
            .add(StopListItem.PRODUCT_SIZE_ID.isEqualTo(productSizeId))
            .add(StopListItem.GROUP_ID.isEqualTo(groupId))
            .list();
    }

    @Override
    @NotNull
    public Collection<StopListItem> getStopListItemsForGroup(@Nullable Guid groupId) {
        return TypedCriteria.forClass(StopListItem.class)
            .add(StopListItem.GROUP_ID.isEqualTo(groupId))
            .list();
    }

    @Override
    @NotNull
    public Collection<StopListItem> getStopListItemsForNotNullGroup() {
        return TypedCriteria.forClass(StopListItem.class)
                .add(StopListItem.GROUP_ID.isNotNull())
                .list();
    }

    @Override
    public void saveOrUpdateStopListItem(@NotNull StopListItem stopListItem) {
        // The stored copy, if any, is loaded first so the revision check below can compare it with
        // the incoming object.
        StopListItem stopListItemFromDb = HibernateUtil.getById(StopListItem.class, stopListItem.getId());
        // When the check says no update is needed the call returns without saving and without any
        // error.
        if (GlobalRevisionHelper.isShouldUpdate(stopListItemFromDb, stopListItem)) {
            LocalRevisionHelper.updateRevisionPart(stopListItem);
            HibernateSession.get().saveOrUpdate(stopListItem);
        }
    }

    @Override
    public void deleteStopListItem(@NotNull StopListItem stopListItem) {
        StopListItem stopListItemFromDb = HibernateUtil.getById(StopListItem.class, stopListItem.getId());
        // Deleting an item that is not stored is a no-op, so no tombstone is written for it.
        if (stopListItemFromDb != null) {
            DeletedEntity deletedEntity = new DeletedEntity(stopListItem, null);
            // The tombstone is saved in the same session before the row is removed, which is what
            // makes the id visible to getDeletedStopListItemIds.
            HibernateSession.get().save(deletedEntity);
            HibernateSession.get().delete(stopListItem);
        }
    }

    /**
     * Keeps the revision part fresh for items written through the entity manager, including writes
     * that do not pass through this DAO.
     */
    private static class StopListItemRevisionPartListener
            extends AbstractObjectEventListener<StopListItem> {

        @Override
        public void onCreated(StopListItem object) {
            LocalRevisionHelper.updateRevisionPart(object);
        }

        @Override
        public void onUpdating(StopListItem object) {
            LocalRevisionHelper.updateRevisionPart(object);
        }
    }
}
