/*
 * Carries one replication update: the revision it brings the client to, the id of the server
 * instance that built it, full and partial flags, an optional version, and the list of entity
 * items. Items are appended through addEntity, addEntities or addNotIncludedItems. localRevision
 * is recomputed only by the item-list constructor or by updateLocalRevision, so callers that
 * append items need updateLocalRevision afterwards for it to reflect them.
 */
package resto.back.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.db.EntitiesUpdateItem;
import resto.db.Guid;
import resto.utils.LocalRevisionHelper;
import resto.utils.WithLocalRevision;
import resto.utils.repeat.front.EntitiesUpdateRepeatHolder;

/**
 * Клиенту передаются не только изменения сущностей с указанием версии, на которую применяется
 * данное обновление, но ещё также данные об удаленных сущностях
 */
@DataClass
public class EntitiesUpdate {
    private Guid serverInstanceId;
    private int revision;
    /**
     * Актуальная ревизия изменений.
     */
    private long localRevision;
    @NotNull
    private final List<EntitiesUpdateItem> items;
    private boolean fullUpdate;
    private String version;

    private boolean partial = false;

    /**
     * Gives the other basic constructor a fresh mutable item list.
     */
    protected EntitiesUpdate() {
        items = new ArrayList<>();
    }

    public EntitiesUpdate(int revision, @NotNull Guid serverInstanceId, boolean fullUpdate) {
        this();
        this.revision = revision;
        this.serverInstanceId = serverInstanceId;
        this.fullUpdate = fullUpdate;
    }

    /**
     * Keeps the given list by reference instead of copying it, so later addEntity calls modify the
     * caller's list. localRevision is set from the items, passing 0 as the default.
     */
    public EntitiesUpdate(
            int revision,
            @NotNull Guid serverInstanceId,
            boolean fullUpdate,
            @NotNull List<EntitiesUpdateItem> items) {
        this.revision = revision;
        this.items = items;
        localRevision = LocalRevisionHelper.getLastLocalRevision(items, 0L);
        this.serverInstanceId = serverInstanceId;
        this.fullUpdate = fullUpdate;
    }

    public Guid getServerInstanceId() {
        return serverInstanceId;
    }

    public int getRevision() {
        return revision;
    }

    public long getLocalRevision() {
        return localRevision;
    }

    /**
     * Обновляет localRevision на основании имеющихся элементов в items
     */
    public void updateLocalRevision() {
        // Empty items give 0; otherwise the value is the local revision of the item that
        // LOCAL_REVISION_COMPARATOR ranks highest.
        this.localRevision = items.isEmpty() ? 0
                : LocalRevisionHelper.getLocalRevision(Collections.max(items, WithLocalRevision.LOCAL_REVISION_COMPARATOR));
    }

    public void addEntity(EntitiesUpdateItem event) {
        items.add(event);
    }

    public void addEntities(Collection<EntitiesUpdateItem> updateItems) {
        items.addAll(updateItems);
    }

    /**
     * Returns a read-only view, not a copy, so later additions still show through it.
     */
    @NotNull
    public List<EntitiesUpdateItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    public boolean isFullUpdate() {
        return fullUpdate;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Merges by id, with this update's items winning: an incoming item is appended only if no
     * current item has its id. The id map is not extended while appending, so two incoming items
     * that share an id absent here are both added.
     */
    public void addNotIncludedItems(EntitiesUpdate update) {
        Map<Guid, EntitiesUpdateItem> idToItem = new HashMap<>();
        for (EntitiesUpdateItem item : items) {
            idToItem.put(item.getId(), item);
        }
        for (EntitiesUpdateItem item : update.getItems()) {
            EntitiesUpdateItem myItem = idToItem.get(item.getId());
            if (myItem == null) {
                items.add(item);
            }
        }

    }

    public boolean isPartial() {
        return partial;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }

    @Override
    public String toString() {
        // Formatting has a side effect: the items are handed to EntitiesUpdateRepeatHolder for
        // logging before the counts per entity type are built.
        RestoServiceLocator.get(EntitiesUpdateRepeatHolder.class).logItemsOnce(items);
        Map<String, List<EntitiesUpdateItem>> counts = items.stream()
                .collect(Collectors.groupingBy(EntitiesUpdateItem::getType));
        return String.format("EntitiesUpdate{items=%d %s}", items.size(), EntityUtil.formatEntitiesCounts(counts));
    }
}
