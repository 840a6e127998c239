/*
 * Holds one stop-list update as a plain data object: the revision it brings the receiver to, a
 * flag for full or partial update, the current items and the ids of deleted items. The two scalar
 * values are fixed by a constructor. Both collections start empty and their getters hand out the
 * live instances, so they are filled after construction.
 */
package resto.frontnet.dto;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.frontnet.stopList.StopListItem;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class StopListUpdateDto {

    // Ревизия стоп-листа, до которой сформировано обновление
    private final int revisionTo;

    /**
     * Текущие элементы стоп-листа, попавшие в обновление.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Collection<StopListItem> currentStopListItems = new ArrayList<>();

    /**
     * Идентификаторы удалённых элементов стоп-листа, попавших в обновление.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<Guid> deletedStopListItemIds = new HashSet<>();

    private final boolean fullUpdate;

    public StopListUpdateDto(final int revisionTo, final boolean fullUpdate) {
        this.revisionTo = revisionTo;
        this.fullUpdate = fullUpdate;
    }

    /** Пустой конструктор для сериализаторов */
    @ConstructorWithoutArgs
    public StopListUpdateDto() {
        // With no arguments the revision is -1 and the update counts as full.
        this.revisionTo = -1;
        this.fullUpdate = true;
    }

    public int getRevisionTo() {
        return this.revisionTo;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<StopListItem> getCurrentStopListItems() {
        // Returns the field itself, so items added through it end up in this object.
        return this.currentStopListItems;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Guid> getDeletedStopListItemIds() {
        return this.deletedStopListItemIds;
    }

    public boolean isFullUpdate() {
        return fullUpdate;
    }

    @Override
    public String toString() {
        // Only the count of current items is printed, through CollectionsUtil.tryGetSize, whereas
        // deleted ids are printed one by one.
        return MoreObjects.toStringHelper(this)
                .add("revisionTo", this.revisionTo)
                .add("fullUpdate", this.fullUpdate)
                .add("currentStopListItems", CollectionsUtil.tryGetSize(currentStopListItems))
                .add("deletedStopListItemIds", deletedStopListItemIds)
                .toString();
    }
}
