/*
 * Remote operations over stored EGAIS sale events: listing events with their items for a date
 * range and a set of RarIds, and setting their deleted flag or renewing their status in bulk. The
 * list query loads events first, then loads their items by event id, and joins the two in memory.
 * The bulk operations take event ids, load the matching items through the sale-events DAO, and
 * update each event together with its items, returning how many events changed.
 */
package resto.external.egais.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.event.RestoEvent;
import resto.external.egais.dao.LoadedEgaisSaleEventsDao;
import resto.external.egais.model.markinfo.EgaisSaleEvent;
import resto.external.egais.model.markinfo.EgaisSaleEventItem;
import resto.external.egais.model.markinfo.EgaisSaleEventStatus;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "egaisSales")
public class EgaisSalesService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op
    @UsesDB
    public static Map<EgaisSaleEvent, List<EgaisSaleEventItem>> getSaleEvents(
            @Arg("fsRarIds") @Nullable Collection<String> fsRarIds,
            @Arg("dateFrom") @NotNull Date dateFrom,
            @Arg("dateTo") @NotNull Date dateTo) {
        Map<EgaisSaleEvent, List<EgaisSaleEventItem>> result = new HashMap<>();

        // Both queries go through PropertyUtil.split1, which runs the criteria on parts of the id
        // collection and combines the lists, keeping the IN lists bounded.
        List<EgaisSaleEvent> saleEvents = PropertyUtil.split1(fsRarIds,
                fsRarIdsPart -> TypedCriteria.forClass(EgaisSaleEvent.class)
                        .add(RestoEvent.DATE.betweenIncludingLower(dateFrom, dateTo))
                        .add(EgaisSaleEvent.SOURCE_RAR_ID.isIn(fsRarIdsPart))
                        .list());

        // Keyed by id so each item group can be matched back to its event object below.
        Map<Guid, EgaisSaleEvent> eventsById = saleEvents.stream()
                .collect(Collectors.toMap(EgaisSaleEvent::getId, e -> e));

        Collection<Guid> saleEventIds =
                saleEvents.stream().map(EgaisSaleEvent::getId).collect(Collectors.toList());

        List<EgaisSaleEventItem> saleEventItems = PropertyUtil.split1(saleEventIds,
                saleEventIdsPart -> TypedCriteria.forClass(EgaisSaleEventItem.class)
                        .add(EgaisSaleEventItem.SALE_EVENT_ID.isIn(saleEventIdsPart)).list());

        // Items are grouped by their event id, keeping the order in which they were loaded.
        Map<Guid, List<EgaisSaleEventItem>> itemsByEventId = saleEventItems.stream()
                .collect(Collectors.groupingBy(EgaisSaleEventItem::getSaleEventId, LinkedHashMap::new, Collectors.toList()));

        // The result is built from item groups, so an event that has no items is left out; the
        // HashMap result does not keep the grouped order.
        for (Map.Entry<Guid, List<EgaisSaleEventItem>> entry : itemsByEventId.entrySet()) {
            EgaisSaleEvent egaisSaleEvent = eventsById.get(entry.getKey());
            result.put(egaisSaleEvent, entry.getValue());
        }

        return result;
    }

    @Op(waitFlush = true)
    public static int deleteSaleEvents(@Arg("ids") @NotNull Collection<Guid> ids) {
        return setSaleEventsDeletedImpl(ids, true);
    }

    @Op(waitFlush = true)
    public static int unDeleteSaleEvents(@Arg("ids") @NotNull Collection<Guid> ids) {
        return setSaleEventsDeletedImpl(ids, false);
    }

    /**
     * Puts renewable events and items back to NEW and clears their deleted flag so they are picked
     * up again for processing.
     */
    @Op(waitFlush = true)
    public static int renewSaleEvents(@Arg("ids") @NotNull Collection<Guid> ids) {
        int renewed = 0;
        Map<Guid, List<EgaisSaleEventItem>> itemsBySaleEventIds = RestoServiceLocator
                .get(LoadedEgaisSaleEventsDao.class).getAllItemsBySaleEventIds(ids);
        for (Map.Entry<Guid, List<EgaisSaleEventItem>> entry : itemsBySaleEventIds.entrySet()) {
            EgaisSaleEvent event = RestoServiceLocator
                    .get(EntityManager.class).getStrict(EgaisSaleEvent.class, entry.getKey());
            // Only events whose status allows renewal are counted; their items are checked
            // separately, so an item can be renewed under an event that was not.
            if (event.getStatus().mayRenew()) {
                event.setStatus(EgaisSaleEventStatus.NEW);
                event.setDeleted(false);
                ++renewed;
            }
            for (EgaisSaleEventItem saleEventItem : entry.getValue()) {
                if (saleEventItem.getStatus().mayRenew()) {
                    saleEventItem.setStatus(EgaisSaleEventStatus.NEW);
                    saleEventItem.setDeleted(false);
                }
            }
        }
        return renewed;
    }

    /**
     * Applies the flag to every event found and to all of its items, but counts only events whose
     * flag really changed; e.g. deleting three events of which one is already deleted returns 2.
     */
    private static int setSaleEventsDeletedImpl(Collection<Guid> ids, boolean deleted) {
        int changed = 0;
        Map<Guid, List<EgaisSaleEventItem>> itemsBySaleEventIds = RestoServiceLocator
                .get(LoadedEgaisSaleEventsDao.class).getAllItemsBySaleEventIds(ids);
        for (Map.Entry<Guid, List<EgaisSaleEventItem>> entry : itemsBySaleEventIds.entrySet()) {
            EgaisSaleEvent event = RestoServiceLocator
                    .get(EntityManager.class).getStrict(EgaisSaleEvent.class, entry.getKey());
            // Items are updated under the same condition, but they do not affect the returned
            // count.
            if (event.isDeleted() != deleted) {
                event.setDeleted(deleted);
                ++changed;
            }
            for (EgaisSaleEventItem saleEventItem : entry.getValue()) {
                if (saleEventItem.isDeleted() != deleted) {
                    saleEventItem.setDeleted(deleted);
                }
            }
        }
        return changed;
    }
}
