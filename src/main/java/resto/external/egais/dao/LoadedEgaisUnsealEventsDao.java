/*
 * Keeps one in-memory view of EGAIS unseal events whose status still needs processing, grouped by
 * source RarId and ordered by event date. The constructor registers the view with the entity
 * manager. getNotProcessedUnsealEvents answers range queries on it, bounded by the client period
 * start date.
 */
package resto.external.egais.dao;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.event.RestoEvent;
import resto.external.egais.model.markinfo.EgaisUnsealEvent;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;

public class LoadedEgaisUnsealEventsDao {

    private final AbstractMemoryEntityManager em;

    /**
     * An event enters the view only while getStatus().shouldProcess() is true; dates sort with
     * nulls first, and ties are broken by entity id.
     */
    private final DefaultIndexedView<EgaisUnsealEvent, String, Date, Guid> notProcessedUnsealEvents
            = new DefaultIndexedView<>("EgaisUnsealEvent_sourceRarId_notProcessed",
                    EgaisUnsealEvent::getSourceRarId,
                    IndexHashingStrategy.EQUALITY,
                    unsEvent -> unsEvent.getStatus().shouldProcess(),
                    Entity.FUNCTION_ID,
                    Ordering.<Guid>natural().nullsFirst(),
                    RestoEvent::getDate,
                    Ordering.natural().nullsFirst(),
                    false);

    public LoadedEgaisUnsealEventsDao(AbstractMemoryEntityManager em) {
        this.em = em;
        em.addIndexedView(EgaisUnsealEvent.class, notProcessedUnsealEvents);
    }

    /**
     * Возвращает список необработанных маркировочных событий.
     */
    @NotNull
    public List<EgaisUnsealEvent> getNotProcessedUnsealEvents(@NotNull String sourceRarId) {

        // Ищем только необработанные маркировочные события, и только события с начала клиентского периода.
        final Date dateFrom = em.getClientPeriodStartDate();
        // The range is inclusive of dateFrom, and the result is copied into a new list in
        // ascending date order.
        return new ArrayList<>(notProcessedUnsealEvents.searchRange(
                sourceRarId,
                IntervalCriteria.greaterOrEqualsThan(dateFrom)));
    }
}
