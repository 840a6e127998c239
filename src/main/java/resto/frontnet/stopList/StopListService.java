/*
 * Maintains stop-list entries keyed by product, optional product size and optional group, working
 * through StopListItemDao. Each key's amount is the sum of all of its stored items. Several items
 * can therefore exist for one key until a write or mergeStopListItems collapses them into one
 * item. Writes raise front events only when a key first gains items or loses all of them.
 * getStopListUpdate gives the front a full or incremental snapshot by revision. The processSetter
 * overloads apply setter entities that carry a requested change.
 */
package resto.frontnet.stopList;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.javatuples.Triplet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.OperationInfo;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.revisions.RevisionDao;
import resto.event.FrontEvents;
import resto.front.CafeSetup;
import resto.frontnet.dao.StopListItemDao;
import resto.frontnet.dto.StopListUpdateDto;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.exceptions.EnumNotImplementedException;
import resto.utils.math.Decimal;

@RemoteService(name = "stopList")
public class StopListService {

    /**
     * Runs after the group-mode flag changes. Each branch deletes the items that the mode being
     * left relied on, so they do not linger under the new mode.
     */
    public static void onUseStopListForGroupChanged(boolean useStopListForGroup) {
        if (useStopListForGroup) {
            //Если перешли на StopList для групп - удаляем все значения в общем StopList для продуктов
            RestoServiceLocator.get(StopListItemDao.class).deleteAllStopListItems(null);
        } else {
            //Если перешли с использованием StopList для групп на простой StopList - удаляем все значения маппинга
            RestoServiceLocator.get(StopListItemDao.class).deleteAllStopListItemsForNotNullGroup();
        }
    }

    public static boolean isUseStopListForGroup () {
        return CafeSetup.getCafe().isUseStopListForGroup();
    }

    @Op(dontSendEntityUpdates = true)
    @UsesDB(requiresSync = false)
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    @NotNull
    public static StopListUpdateDto getStopListUpdate(@Arg("knownRevision") int knownRevision) {
        // Any negative revision, such as -1, asks for a full update with no deletion list. A value
        // of 0 or above asks for changes made after that revision.
        final boolean isFullUpdate = knownRevision < 0;
        // The DTO is stamped with this revision as the point its snapshot reaches.
        final int revisionTo = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();

        StopListUpdateDto result = new StopListUpdateDto(revisionTo, isFullUpdate);
        Collection<StopListItem> items = isFullUpdate ? RestoServiceLocator.get(StopListItemDao.class).getAllStopListItems()
                : RestoServiceLocator.get(StopListItemDao.class).getAllStopListItems(knownRevision);
        result.getCurrentStopListItems().addAll(items);
        // Deleted ids only make sense relative to a known revision, so a full update carries
        // current items alone.
        if (knownRevision >= 0) {
            result.getDeletedStopListItemIds().addAll(RestoServiceLocator.get(StopListItemDao.class).getDeletedStopListItemIds(knownRevision));
        }
        return result;
    }

    public static void processSetter(@NotNull StopListSetterByItem setter) {
        StopListItemDao dao = RestoServiceLocator.get(StopListItemDao.class);
        // The mode picks one DAO action. An unhandled mode throws EnumNotImplementedException
        // instead of being silently ignored.
        switch (setter.getMode()) {
            case SAVE_OR_UPDATE_ITEM:
                dao.saveOrUpdateStopListItem(setter.getStopListItem());
                break;

            case REPLACE_ALL_WITH_ITEM:
                StopListItem item = setter.getStopListItem();
                // Every item with the same product, size and group key is removed first. The saved
                // item is then the only one for that key, so its amount becomes the key's total.
                dao.deleteStopListItemsBy(item.getProductId(), item.getProductSizeId(), item.getGroupId());
                dao.saveOrUpdateStopListItem(setter.getStopListItem());
                break;

            case DELETE_ITEM:
                dao.deleteStopListItemIfExists(setter.getStopListItem());
                break;

            default:
                throw new EnumNotImplementedException(setter.getMode());
        }
    }

    public static void processSetter(@NotNull StopListSetterDeleteByKey setter) {
        StopListItemDao dao = RestoServiceLocator.get(StopListItemDao.class);
        // Null size or group ids are passed through unchanged as part of the key that is matched.
        dao.deleteStopListItemsBy(setter.getProductId(), setter.getProductSizeId(), setter.getGroupId());
    }

    public static void processSetter(@NotNull StopListSetterDeleteByGroup setter) {
        StopListItemDao dao = RestoServiceLocator.get(StopListItemDao.class);
        // Removes every item of the setter's group in one call, whatever product or size it
        // belongs to.
        dao.deleteAllStopListItems(setter.getGroupId());
    }

    public static void setCommonAmount(@NotNull Guid productId, @Nullable Guid productSizeId,
                                       @NotNull BigDecimal productAmount, @NotNull StopListItemType type) {
        // A common amount is simply the group-less key, so null is passed as the group.
        setAmount(productId, productSizeId, null, productAmount, type);
    }

    public static void setAmount(@NotNull Guid productId, @Nullable Guid productSizeId, @Nullable Guid groupId,
                                 @NotNull BigDecimal productAmount, @NotNull StopListItemType type) {
        // Converts the amount to Decimal and stamps the change with the current terminal session's
        // operation info.
        setAmount(productId, productSizeId, groupId, Decimal.valueOf(productAmount), type, TerminalSessionImpl.getOperationInfo());
    }

    private static void setAmount(@NotNull Guid productId, @Nullable Guid productSizeId, @Nullable Guid groupId,
                                 @NotNull Decimal productAmount, @NotNull StopListItemType type,
                                 @Nullable OperationInfo operationInfo) {
        // The current amount is the sum of all items for the key. For example, items of 3 and 2
        // give 5. A key with no items sums to zero.
        Decimal sum = RestoServiceLocator.get(StopListItemDao.class).getStopListItemsBy(productId, productSizeId, groupId).stream()
                .map(StopListItem::getAmount)
                .reduce(Decimal.ZERO, Decimal::add);
        // If the stored total already equals the request, nothing is written: existing 3 + 2 with
        // a request of 5 is a no-op. S_MERGER skips this check so a merge still collapses several
        // items into one when the total is unchanged.
        if (type != StopListItemType.S_MERGER && sum.compareTo(productAmount) == 0) return;

        // All existing items are deleted before one new item with a fresh id is saved, so
        // afterwards the key holds exactly that single item.
        boolean anyDeleted = RestoServiceLocator.get(StopListItemDao.class).deleteStopListItemsBy(productId, productSizeId, groupId);
        StopListItem newItem = new StopListItem(Guid.next(), productId, productSizeId, groupId, productAmount, type);
        newItem.setModifiedInfo(operationInfo);
        RestoServiceLocator.get(StopListItemDao.class).saveOrUpdateStopListItem(newItem);
        // The added event fires only when nothing was deleted, meaning the key had no items
        // before. Changing the amount of an existing entry raises no event.
        if (!anyDeleted) {
            final Product product = RestoServiceLocator.get(EntityManager.class).getStrict(Product.class, productId);
            FrontEvents.stopListItemAdded(product);
        }
    }

    @Nullable
    public static BigDecimal getCommonAmount(@NotNull Guid productId, @Nullable Guid productSizeId) {
        return getAmount(productId, productSizeId, null);
    }

    @Nullable
    public static BigDecimal getAmount(@NotNull Guid productId, @Nullable Guid productSizeId, @Nullable Guid groupId) {
        Collection<StopListItem> items = RestoServiceLocator.get(StopListItemDao.class).getStopListItemsBy(productId, productSizeId, groupId);
        if (items.isEmpty()) {
            return null;
        } else {
            return items.stream()
                    .map(StopListItem::getAmount)
                    .reduce(Decimal.ZERO, Decimal::add)
                    .toBigDecimal();
        }
    }

    public static void removeFromStopList(@NotNull Guid productId, @Nullable Guid productSizeId) {
        removeFromStopList(productId, productSizeId, null);
    }

    public static void removeFromStopList(@NotNull Guid productId, @Nullable Guid productSizeId, @Nullable Guid groupId) {
        // The removed event fires only when the DAO reports that something was deleted, so
        // removing an absent key is silent.
        if (RestoServiceLocator.get(StopListItemDao.class).deleteStopListItemsBy(productId, productSizeId, groupId)) {
            Product product = RestoServiceLocator.get(EntityManager.class).getStrict(Product.class, productId);
            FrontEvents.stopListItemRemoved(product);
        }
    }

    public static void mergeStopListItems() {
        // Groups all items by their (product, size, group) triplet. Null size or group ids are
        // valid parts of a key.
        Map<Triplet<Guid, Guid, Guid>, List<StopListItem>> collect = RestoServiceLocator.get(StopListItemDao.class).getAllStopListItems()
                .stream()
                .collect(Collectors.groupingBy(sli -> Triplet.with(sli.getProductId(), sli.getProductSizeId(), sli.getGroupId())));

        for (Map.Entry<Triplet<Guid, Guid, Guid>, List<StopListItem>> entry : collect.entrySet()) {
            // Keys that already hold a single item need no merge.
            if (entry.getValue().size() == 1) continue;

            // Picks the latest modification among items that have a date. The merged item gets a
            // new OperationInfo with that date and user. If no item has a dated modification, the
            // current session's info is used instead.
            Optional<OperationInfo> latestModifiedInfo = entry.getValue().stream()
                    .map(StopListItem::getModifiedInfo)
                    .filter(Objects::nonNull)
                    .filter(oi -> oi.getDate() != null)
                    .max(Comparator.comparing(OperationInfo::getDate));
            OperationInfo mergeOperationInfo = latestModifiedInfo
                    .map(operationInfo -> new OperationInfo(operationInfo.getDate(), operationInfo.getUser()))
                    .orElseGet(TerminalSessionImpl::getOperationInfo);

            Decimal totalAmount = entry.getValue().stream().map(StopListItem::getAmount)
                    .reduce(Decimal.ZERO, Decimal::add);
            // S_MERGER forces setAmount to rewrite the key even though the sum is unchanged. No
            // added event follows, because keys reaching this point had several items, so the
            // delete step reports a deletion.
            setAmount(entry.getKey().getValue0(), entry.getKey().getValue1(), entry.getKey().getValue2(), totalAmount, StopListItemType.S_MERGER, mergeOperationInfo);
        }
    }

}
