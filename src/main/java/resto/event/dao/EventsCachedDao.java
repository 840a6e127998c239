/*
 * Serves user events filtered by time, revision, event type and order number. It answers from an
 * in-memory copy of events created in committed transactions and reads the database only for
 * revisions older than that copy holds. A commit listener, registered on the first query, files
 * each new event under its revision in a sorted map and evicts the oldest revisions once limits
 * are passed. Queries read the map under the read lock while the listener writes under the write
 * lock, and revisions from the minimum uncommitted one upward are never returned.
 */
package resto.event.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.db.AbstractObjectEventListener;
import resto.db.AsyncEntityManager;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.db.revisions.RevisionManager;
import resto.event.UserEvent;
import resto.event.UserEventAttribute;
import resto.index.IntervalCriteria;

/**
 * DAO для событий, поддерживающий дополнительное кэширование событий.
 * Этот DAO кэширует все события, созданные в закоммиченных транзакциях, и обеспечивает выдачу событий,
 * полученных из этого кэша и, при необходимости, из базы.
 */
public class EventsCachedDao extends EventsDao {
    /**
     * Supplies the minimum uncommitted revision, which bounds every query from above.
     */
    private final RevisionManager revisionManager;
    /**
     * Used only to run the listener registration inside a transaction.
     */
    private final AsyncEntityManager entityManager;
    /**
     * Eviction limits, read once in the constructor; cleanCache compares the event count and the
     * number of revision keys against them.
     */
    private final int maxCachedEvents;
    private final int maxCachedRevisions;

    /**
     * Guards cache; eventsCount is also changed only while its write lock is held.
     */
    private final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();

    /**
     * Кэш созданных событий, сгруппированных по ревизиям.
     */
    private final SortedMap<Integer, List<UserEvent>> cache = new TreeMap<>();

    /**
     * Признак того, что увязка с транзакционными событиями установлена.
     */
    private volatile boolean active;

    /**
     * Количество событий в кэше
     */
    private volatile int eventsCount;

    /**
     * The single listener instance that ensureInitialized registers for committed entities.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final ObjectEventListener<CachedEntity> transactionListener = new NewEventsListener();

    public EventsCachedDao(RestoProperties restoProperties, AsyncEntityManager entityManager,
                           RevisionManager revisionManager)
    {
        this.revisionManager = revisionManager;
        this.entityManager = entityManager;
        this.maxCachedEvents = restoProperties.getEventCacheMaxItemsCount();
        this.maxCachedRevisions = restoProperties.getEventCacheMaxRevisionsCount();
    }

    /**
     * Выбрать события, удовлетворяющие данным фильтрам. События берутся из кэша; если кэш не покрывает
     * запрошенные ревизии, события дополнительно запрашиваются из базы без повторов уже найденных в кэше.
     */
    @Override
    public Iterator<UserEvent> getEvents(@NotNull IntervalCriteria<Date> timeCriteria, int fromRevision,
                                         @Nullable Collection<String> eventTypes,
                                         @Nullable Collection<String> orderNums)
    {
        // События из ревизий, начиная с минимальной незакоммиченной, не выдаются.
        ensureInitialized();

        // Lowest revision the cache can answer for. When the cache is empty it is set to the
        // minimum uncommitted revision, so any lower fromRevision leads to a database read.
        int cachedEventsPriLevel;
        int minUncommittedRevision = revisionManager.getMinUncommittedRevision();
        // Nothing committed lies at or above the minimum uncommitted revision, so no lookup is
        // needed: with fromRevision 15 and minimum 15 the result is empty.
        if (fromRevision >= minUncommittedRevision)
            return Collections.emptyIterator();

        // Keyed by id so the database part can skip events already taken from the cache; insertion
        // order keeps the cache's revision order.
        Map<Guid, UserEvent> eventMap = new LinkedHashMap<>(); // события из кэша по Id

        // минимальная закэшированная ревизия
        cacheLock.readLock().lock();
        try {
            if (!cache.isEmpty()) {
                cachedEventsPriLevel = cache.firstKey();
                // Order numbers are parsed once per query rather than once per event; a string
                // that is not a number throws NumberFormatException here.
                List<BigDecimal> nums = orderNums == null ? null : orderNums.stream().map(BigDecimal::new)
                    .collect(Collectors.toList());
                // subMap covers fromRevision inclusive up to the minimum uncommitted revision
                // exclusive, e.g. keys 10 to 14 for fromRevision 10 and minimum 15.
                cache.subMap(fromRevision, minUncommittedRevision).values().stream()
                    .flatMap(List::stream)
                    .filter(e -> eventTypes == null || eventTypes.contains(e.getEventType()))
                    .filter(e -> nums == null || hasSpecificOrderNum(e, nums))
                    .filter(e -> IntervalCriteria.contains(timeCriteria, e.getDate()))
                    .forEach(e -> eventMap.put(e.getId(), e));
            } else
                cachedEventsPriLevel = minUncommittedRevision;
        } finally {
            cacheLock.readLock().unlock();
        }

        // кэш не покрывает запрошенные ревизии - дочитываем из базы, исключая уже найденные в кэше
        if (cachedEventsPriLevel > fromRevision) {
            // Example: fromRevision 10 with cached keys starting at 12 reads the database from
            // revision 10 on, drops rows whose id is already in eventMap and appends the cached
            // events. With cached keys starting at 8, only the cache is used.
            Iterator<UserEvent> dbEvents = super.getEvents(timeCriteria, fromRevision, eventTypes, orderNums);
            // Database events come first, in the query's date and id order, and cached events
            // follow in revision order.
            return Iterators.concat(Iterators.filter(dbEvents, Predicates.compose(
                    Predicates.not(Predicates.in(eventMap.keySet())), Entity.FUNCTION_ID)), eventMap.values().iterator()
            );
        } else
            return eventMap.values().iterator();
    }

    /**
     * True only when the event has an orderNum attribute whose numeric value is in nums; events
     * without that attribute never match.
     */
    private static boolean hasSpecificOrderNum(@NotNull UserEvent e, @NotNull List<BigDecimal> nums) {
        UserEventAttribute orderNumAttr = e.getAttribute("orderNum");
        return orderNumAttr != null && nums.contains(orderNumAttr.getValueNumber());
    }

    /**
     * Registers the commit listener once, on the first query; events committed before then are not
     * in the cache and are served from the database.
     */
    private void ensureInitialized() {
        if (!active)
            entityManager.runTransacted(() -> {
                        // повторная проверка внутри транзакции, чтобы не подписаться дважды
                        if (!active)
                            entityManager.addAfterTransactionCommitListener(transactionListener);
                        // Set inside the transaction whether or not this call did the
                        // registration, so later calls skip the transaction.
                        active = true;
                    }
            );
    }

    /**
     * Только для тестов!!!
     */
    public void ensureInitializedForTests() {
        // Lets a test start caching before any query runs.
        ensureInitialized();
    }

    /**
     * Receives every entity created in a committed transaction and files UserEvent instances under
     * their revision.
     */
    private class NewEventsListener extends AbstractObjectEventListener<CachedEntity> {
        @Override
        public void onCreated(CachedEntity entity) {
            // Entities of other types leave the cache unchanged.
            if (entity instanceof UserEvent) {
                UserEvent userEvent = (UserEvent) entity;
                Integer revision = userEvent.getRevision();
                cacheLock.writeLock().lock();
                try {
                    List<UserEvent> revisionEvents = cache.get(revision);
                    if (revisionEvents == null) {
                        cache.put(revision, Lists.newArrayList(userEvent));
                        // Eviction runs only when a new revision key appears, so adding to an
                        // existing revision never triggers it; the count it checks does not yet
                        // include the new event.
                        cleanCache();
                    } else
                        revisionEvents.add(userEvent);
                    eventsCount++;
                } finally {
                    cacheLock.writeLock().unlock();
                }
            }
        }

        /**
         * Unloading an entity leaves the cache as it is; cached events stay until cleanCache
         * evicts their revision.
         */
        @Override
        public void onUnloading(CachedEntity entity) {
            // ничего не делаем
        }

        @Override
        public void onUnloaded(CachedEntity entity) {
            // ничего не делаем
        }

        /**
         * Удаляет самые старые ревизии, пока кэш превышает лимиты; последняя ревизия остается всегда.
         */
        private void cleanCache() {
            // Example: with maxCachedRevisions 3 and a fourth revision just added, the oldest key
            // is removed once. The size check above 1 keeps the highest revision even if it alone
            // exceeds maxCachedEvents.
            while (cache.size() > 1 && (
                cache.size() > maxCachedRevisions || eventsCount > maxCachedEvents
            )) {
                List<UserEvent> removed = cache.remove(cache.firstKey());
                if (removed != null)
                    eventsCount -= removed.size();
            }
        }
    }
}
