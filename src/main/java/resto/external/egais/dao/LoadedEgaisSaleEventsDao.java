/*
 * Builds three indexed views over EGAIS sale events and their items and exposes queries on them.
 * One view lists events still to be processed for a source RAR id, ordered by date, and is queried
 * from the client period start date onward. The two item views are keyed by sale event id: one
 * holds only items still to be processed, the other holds every item. Item queries return the
 * matches grouped into a map by sale event id.
 */
package resto.external.egais.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.event.RestoEvent;
import resto.external.egais.model.markinfo.EgaisSaleEvent;
import resto.external.egais.model.markinfo.EgaisSaleEventItem;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;

public class LoadedEgaisSaleEventsDao {

    private final DefaultIndexedView<EgaisSaleEvent, String, Date, Guid> saleEventsToProcess;
    private final DefaultIndexedView<EgaisSaleEventItem, Guid, Date, Guid> itemsToProcessBySaleEvent;
    private final DefaultIndexedView<EgaisSaleEventItem, Guid, Date, Guid> allItemsBySaleEvent;

    private final AbstractMemoryEntityManager em;

    public LoadedEgaisSaleEventsDao(AbstractMemoryEntityManager em) {
        // Only events for which shouldProcess holds are indexed; the key is the source RAR id and
        // the date ordering supports the range search below.
        this.saleEventsToProcess = new DefaultIndexedView<>(
                "EgaisSaleEvent_sourceRarId_notProcessed",
                EgaisSaleEvent::getSourceRarId,
                IndexHashingStrategy.EQUALITY,
                EgaisSaleEvent::shouldProcess,
                Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
                RestoEvent::getDate, Ordering.natural().nullsFirst(),
                false
        );
        this.itemsToProcessBySaleEvent = new DefaultIndexedView<>(
                "EgaisSaleEventItem_saleEventId_notProcessed",
                EgaisSaleEventItem::getSaleEventId,
                IndexHashingStrategy.EQUALITY,
                EgaisSaleEventItem::shouldProcess,
                Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
                RestoEvent::getDate, Ordering.natural().nullsFirst(),
                false
        );
        // Same key and ordering as the previous view, but accepts every item regardless of
        // processing state.
        this.allItemsBySaleEvent = new DefaultIndexedView<>(
                "EgaisSaleEventItem_saleEventId_all",
                EgaisSaleEventItem::getSaleEventId,
                IndexHashingStrategy.EQUALITY,
                Predicates.alwaysTrue(),
                Entity.FUNCTION_ID, Ordering.natural().nullsFirst(),
                RestoEvent::getDate, Ordering.natural().nullsFirst(),
                false
        );
        this.em = em;
        em.addIndexedView(EgaisSaleEvent.class, saleEventsToProcess);
        em.addIndexedView(EgaisSaleEventItem.class, itemsToProcessBySaleEvent);
        em.addIndexedView(EgaisSaleEventItem.class, allItemsBySaleEvent);
    }

    public List<EgaisSaleEvent> getSaleEventsToProcess(@NotNull String sourceRarId) {
        // Events dated before the client period start are excluded even when they still need
        // processing.
        final Date dateFrom = em.getClientPeriodStartDate();
        return new ArrayList<>(
                saleEventsToProcess.searchRange(sourceRarId, IntervalCriteria.greaterOrEqualsThan(dateFrom))
        );
    }

    public Map<Guid, List<EgaisSaleEventItem>> getItemsToProcessBySaleEvents(@NotNull Collection<EgaisSaleEvent> saleEvents) {
        // Duplicate events collapse to one id in the set before the lookup.
        final Set<Guid> saleEventIds = saleEvents.stream().map(Entity::getId).collect(Collectors.toSet());
        return getItemsToProcessBySaleEventIds(saleEventIds);
    }

    @NotNull
    public Map<Guid, List<EgaisSaleEventItem>> getItemsToProcessBySaleEventIds(@NotNull Collection<Guid> saleEventIds) {
        // Only ids that have matching items become keys; with ids {e1, e2} where only e1 has items
        // i1 and i2, the result is {e1: [i1, i2]}.
        return itemsToProcessBySaleEvent.getAll(saleEventIds).stream()
                .collect(Collectors.groupingBy(EgaisSaleEventItem::getSaleEventId));
    }

    @NotNull
    public Map<Guid, List<EgaisSaleEventItem>> getAllItemsBySaleEventIds(@NotNull Collection<Guid> saleEventIds) {
        // Unlike the to-process view, this returns already processed items as well.
        return allItemsBySaleEvent.getAll(saleEventIds).stream()
                .collect(Collectors.groupingBy(EgaisSaleEventItem::getSaleEventId));
    }
}
