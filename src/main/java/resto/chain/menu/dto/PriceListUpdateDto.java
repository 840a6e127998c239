/*
 * Describes one price list update up to a revision for a target day. It carries the update type
 * plus mutable collections: current, expired and next prices keyed by PriceListItemKey, ids of
 * deleted items, and document headers by id. The collections start empty and are filled by callers
 * through the getters, which return the live maps and set rather than copies.
 */
package resto.chain.menu.dto;

import com.google.common.base.MoreObjects;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.chain.menu.PriceListItemKey;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.collect.CollectionsUtil;

@DataClass
public class PriceListUpdateDto {
    private final int revisionTo;

    @NotNull
    private final LocalDate targetDay;

    @NotNull
    private final PriceListUpdateType updateType;

    /**
     * Keyed by the PriceListItemKey entity, not by PriceListItemKeyDto as PriceListDto's items
     * are.
     */
    @NotNull
    private final Map<PriceListItemKey, PriceListItemDto> currentPrices = new HashMap<>();

    @NotNull
    private final Map<PriceListItemKey, PriceListItemDto> expiredPrices = new HashMap<>();

    @NotNull
    private final Map<PriceListItemKey, PriceListItemDto> nextPrices = new HashMap<>();

    @NotNull
    private final Set<Guid> deletedItemIds = new HashSet<>();

    @NotNull
    private final Map<Guid, TreeMenuChangeDocumentHeaderDto> documents = new HashMap<>();

    @ConstructorWithoutArgs
    protected PriceListUpdateDto() {
        // Used by the data layer. Sets the revision to -1 and leaves day and type null.
        this.revisionTo = -1;
        this.targetDay = null;
        this.updateType = null;
    }

    public PriceListUpdateDto(int revisionTo,
                              @NotNull LocalDate targetDay,
                              @NotNull PriceListUpdateType updateType) {
        this.revisionTo = revisionTo;
        this.targetDay = targetDay;
        this.updateType = updateType;
    }

    public int getRevisionTo() {
        return revisionTo;
    }

    @NotNull
    public LocalDate getTargetDay() {
        return targetDay;
    }

    @NotNull
    public PriceListUpdateType getUpdateType() {
        return updateType;
    }

    @NotNull
    public Map<PriceListItemKey, PriceListItemDto> getCurrentPrices() {
        return currentPrices;
    }

    @NotNull
    public Map<PriceListItemKey, PriceListItemDto> getExpiredPrices() {
        return expiredPrices;
    }

    @NotNull
    public Map<PriceListItemKey, PriceListItemDto> getNextPrices() {
        return nextPrices;
    }

    @NotNull
    public Set<Guid> getDeletedItemIds() {
        return deletedItemIds;
    }

    @NotNull
    public Map<Guid, TreeMenuChangeDocumentHeaderDto> getDocuments() {
        return documents;
    }

    @Override
    public String toString() {
        // Prints only collection sizes via CollectionsUtil.tryGetSize, not contents, which keeps
        // output short for large updates. The documents map is not printed.
        return MoreObjects.toStringHelper(this)
                .add("revisionTo", revisionTo)
                .add("targetDay", targetDay)
                .add("updateType", updateType)
                .add("currentPrices", CollectionsUtil.tryGetSize(currentPrices))
                .add("expiredPrices", CollectionsUtil.tryGetSize(expiredPrices))
                .add("nextPrices", CollectionsUtil.tryGetSize(nextPrices))
                .add("deletedItems", CollectionsUtil.tryGetSize(deletedItemIds))
                .toString();
    }
}
