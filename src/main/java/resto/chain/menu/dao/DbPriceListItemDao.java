/*
 * Answers price-list lookups for products in departments on a given day: either the price in force
 * on that day or the next upcoming one, with one item per product/department key. Results come
 * from database criteria queries. For full requests with the price-list cache enabled, they come
 * instead from an in-memory index of flushed items, which the nested listener keeps current under
 * a read/write lock. Incremental requests carrying a client's known revision and day fetch only
 * rows that changed or became relevant since then. After querying, items are sorted by start date
 * so that a single pass picks one item per key.
 */
package resto.chain.menu.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.documents.AbstractDocument;
import resto.back.store.Product;
import resto.back.timetable.DbTimeTableItemDao;
import resto.back.timetable.TimeTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.PriceListItemKeyCriteriaBuilder;
import resto.chain.menu.dto.PriceListItemDto;
import resto.core.RestoContexts;
import resto.core.RestoServiceLocator;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesFlushTask;
import resto.db.EntityManager;
import resto.db.FlushTaskListener;
import resto.db.Guid;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IndexedView;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Both the cached and the database paths return maps keyed by PriceListItemKey, so callers get the
 * same shape whichever source answered.
 */
@ServiceContext(RestoContexts.NOT_AEM) // Работа с прайс-листами (цены на торговые блюда блюда)
public class DbPriceListItemDao extends DbTimeTableItemDao<PriceListItemKey, PriceListItem>
        implements PriceListItemDao {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Guards flushedByDepartment: the flush and load callbacks take the write lock, and
     * getPriceListsItemDtosBy takes the read lock while it queries the index.
     */
    private final ReentrantReadWriteLock indexLock = new ReentrantReadWriteLock();
    private final EntityManager em;

    /**
     * Index of flushed items grouped by department, ordered by item id, with dateFrom as the
     * interval date; requireNonNull makes indexing an item without a start date throw.
     */
    @GuardedBy("indexLock")
    private final IndexedView<PriceListItemKeyAndDto, DepartmentEntity, Date> flushedByDepartment =
            new DefaultIndexedView<>(
                    "PriceListItemDto_department",
                    key -> key.key.getDepartment(),
                    IndexHashingStrategy.EQUALITY,
                    Predicates.alwaysTrue(),
                    key -> key.dto.getId(),
                    Ordering.natural().nullsFirst(),
                    key -> DateUtils.toDate(Objects.requireNonNull(key.dto.getDateFrom())),
                    Ordering.natural().nullsFirst()
            );

    /**
     * True only when the cache is enabled and the synchronizer accepted the subscription; the
     * cached read path is taken only then, because otherwise nothing would keep the index filled
     * and current.
     */
    private final boolean flushListenerSubscribed;

    public DbPriceListItemDao(
            EntityManager entityManager,
            EntitiesDatabaseSynchronizer synchronizer,
            RestoProperties restoProperties
    ) {
        super(PriceListItem.class, new PriceListItemKeyCriteriaBuilder());
        em = entityManager;

        // With the cache disabled no listener is created, and every request goes to the database.
        if (restoProperties.isPriceListItemCacheEnabled()) {
            PriceListItemIndexUpdateListener listener = new PriceListItemIndexUpdateListener();
            flushListenerSubscribed = synchronizer.subscribe(listener);

            if (flushListenerSubscribed) {
                // The load listener is registered only after a successful subscription, so the
                // index is never filled by loads without also being updated by flushes.
                em.addEntityLoadListener(listener);
            }
        } else {
            flushListenerSubscribed = false;
        }
    }

    @Override
    public Collection<PriceListItem> getBy(AbstractDocument<?> doc) {
        // Returns every item whose document id equals the given document's id, with no date,
        // department or product filter.
        return TypedCriteria.forClass(PriceListItem.class)
                .add(PriceListItem.DOCUMENT_ID.isEqualTo(doc.getId()))
                .list();
    }

    /**
     * Возвращает последний (в случае с цепочкой дат) PriceListItem
     * или следующий в случае указания флага getNextPrices для товара в отделении
     * на дату (day)
     */
    @Override
    public @NotNull Map<PriceListItemKey, PriceListItem> getPriceListsItemsBy(@NotNull Date day,
                                                                              @Nullable Collection<DepartmentEntity> departments,
                                                                              @Nullable Set<Product> allProducts,
                                                                              boolean getNextPrices) {
        // Products are split into chunks of at most this many so each query's IN list stays within
        // the server's parameter limit; for example, 2500 products with a limit of 1000 give three
        // queries of 1000, 1000 and 500.
        final int maxQueryParamsCount =
                RestoServiceLocator.get(RestoProperties.class).getSqlServerMaxQueryParamsCount();

        List<PriceListItem> allPriceListItems = Lists.newArrayList();

        // A null product set means no product filter, so a single call covers everything.
        if (allProducts == null) {
            List<PriceListItem> part = getPriceListsInternal(day, departments, null, getNextPrices);
            allPriceListItems.addAll(part);
        } else {
            for (List<Product> part : Iterables.partition(allProducts, maxQueryParamsCount)) {
                List<PriceListItem> items = getPriceListsInternal(day, departments, part, getNextPrices);
                allPriceListItems.addAll(items);
            }
        }

        Map<PriceListItemKey, PriceListItem> result = Maps.newHashMap();

        // Ascending order for next prices makes putIfAbsent keep the earliest upcoming item: items
        // starting May 1 and June 1 yield the May 1 item. Descending order otherwise puts the
        // latest start date not after day first.
        if (getNextPrices) {
            allPriceListItems.sort(Comparator.comparing(PriceListItem::getDateFrom));
        } else {
            allPriceListItems.sort(Comparator.comparing(PriceListItem::getDateFrom).reversed());
        }

        for (PriceListItem item : allPriceListItems) {
            PriceListItemKey key = item.getKey();

            if (key == null) { // не должно быть
                continue;
            }

            if (getNextPrices) {
                result.putIfAbsent(key, item);
            } else {
                // In current-price mode, a second item for the same key means two periods both
                // cover day; the first one seen, with the later start, is kept, and the conflict
                // is logged as an error.
                PriceListItem oldItem = result.get(key);

                if (oldItem == null) {
                    result.put(key, item);
                } else {
                    LOG.error.format(
                            "Full: Multiple PriceListItems found for product %s and department %s " +
                                    "on date %tF: '%s' and '%s'",
                            key.getProduct(),
                            key.getDepartment().getName(),
                            day, item, oldItem
                    );
                }
            }
        }

        return result;
    }

    /**
     * Current mode selects items with dateFrom <= day < dateTo; next mode selects dateFrom > day
     * with no upper bound, leaving the choice of the nearest item to the caller's sort.
     */
    private static List<PriceListItem> getPriceListsInternal(Date day, @Nullable Collection<DepartmentEntity> departments,
                                                             @Nullable Collection<Product> products, boolean getNextPrices) {
        // split2 runs the query lambda over parts of the department and product collections and
        // returns their results as one list.
        List<PriceListItem> priceListItems =
                PropertyUtil.split2(
                        departments,
                        products,
                        PriceListItem::getProduct,
                        (departmentsPart, productsPart) -> {
                            TypedCriteria<PriceListItem> criteria = TypedCriteria.forClass(PriceListItem.class)
                                    .add(PriceListItem.DEPARTMENT.isIn(departmentsPart))
                                    .add(PriceListItem.PRODUCT.isIn(productsPart));

                            if (getNextPrices) {
                                criteria.add(TimeTableItem.getDateFromProperty(PriceListItem.class).greaterThan(day));
                            } else {
                                criteria.add(TimeTableItem.getDateFromProperty(PriceListItem.class).lessOrEquals(day));
                                criteria.add(TimeTableItem.DATE_TO.greaterThan(day));
                            }

                            return criteria.list();
                        }
                );
        return priceListItems;
    }

    @Override
    public @NotNull Map<PriceListItemKey, PriceListItemDto> getPriceListsItemDtosBy(
            @NotNull Date day,
            @Nullable Collection<DepartmentEntity> departments,
            @Nullable Set<Product> products,
            boolean getNextPrices,
            int knownRevision,
            @Nullable Date knownDay
    ) {
        // The known revision and day are checked first; a negative revision or a null day then
        // means the client has nothing and needs a full result.
        PriceListTable.validateKnownRevisionDayParams(knownRevision, knownDay);
        boolean fullUpdate = (knownRevision < 0) || (knownDay == null);

        // The index is consulted only for full requests on a day not before the entity manager's
        // period start date; any other case goes to the database.
        if (fullUpdate && flushListenerSubscribed && DateUtils.isBeforeOrEqual(em.getPeriodStartDate(), day)) {
            LOG.debug("Returning full price list from flush cache instead...");

            // The read lock lets several readers query the index at once while blocking the flush
            // listener's writes until the result map is built.
            indexLock.readLock().lock();
            try {
                Map<PriceListItemKey, PriceListItemKeyAndDto> dtos =
                        LoadedPriceListItemDao.getProductsPricesByImpl(
                                flushedByDepartment, day, departments, products, getNextPrices
                        );

                // The returned map exposes only the DTO part of each indexed entry.
                return Maps.transformValues(dtos, v -> v.dto);
            } finally {
                indexLock.readLock().unlock();
            }
        } else if (fullUpdate) {
            // Without the cache, a full request reuses the database lookup and wraps each entity
            // in a DTO.
            Map<PriceListItemKey, PriceListItem> items =
                    getPriceListsItemsBy(day, departments, products, getNextPrices);

            return Maps.transformValues(items, PriceListItemDto::new);
        } else {
            // Incremental request: only rows relevant to what the client has not yet seen are
            // fetched.
            Map<PriceListItemKey, PriceListItem> items =
                    getPriceListsItemsByImpl(day, departments, products, getNextPrices, knownRevision, knownDay);

            return Maps.transformValues(items, PriceListItemDto::new);
        }
    }

    /**
     * Same selection and ordering as getPriceListsItemsBy, narrowed by the client's known revision
     * and day so only new or newly relevant rows come back.
     */
    private @NotNull Map<PriceListItemKey, PriceListItem> getPriceListsItemsByImpl(@NotNull Date day,
                                                                                   @Nullable Collection<DepartmentEntity> departments,
                                                                                   @Nullable Set<Product> products,
                                                                                   boolean getNextPrices,
                                                                                   int knownRevision,
                                                                                   @NotNull Date knownDay) {
        List<PriceListItem> criteriaResult =
                PropertyUtil.split2(
                        departments,
                        products,
                        PriceListItem::getProduct,
                        (departmentsPart, productsPart) -> {
                            TypedCriteria<PriceListItem> criteria = TypedCriteria.forClass(PriceListItem.class)
                                    .add(PriceListItem.DEPARTMENT.isIn(departmentsPart))
                                    .add(PriceListItem.PRODUCT.isIn(productsPart));

                            if (getNextPrices) {
                                criteria.add(TimeTableItem.getDateFromProperty(PriceListItem.class).greaterThan(day));

                                // When the client already holds this day, only rows whose revision
                                // exceeds knownRevision are returned.
                                if (Objects.equals(day, knownDay)) {
                                    criteria.add(buildRevisionGreaterThanCriteria(knownRevision));
                                }
                            } else {
                                criteria.add(TimeTableItem.getDateFromProperty(PriceListItem.class).lessOrEquals(day));

                                if (Objects.equals(day, knownDay)) {
                                    criteria.add(buildRevisionGreaterThanCriteria(knownRevision));
                                } else {
                                    // отсеиваем цены, которые клиент уже получил с более старой knownDay
                                    Junction futureToCurrentConjunction = Restrictions.conjunction()
                                            .add(buildRevisionLessOrEqualsThanCriteria(knownRevision))
                                            .add(TimeTableItem.DATE_TO.greaterThan(day))
                                            .add(TimeTableItem.getDateFromProperty(PriceListItem.class).greaterThan(knownDay));

                                    criteria.add(
                                            Restrictions
                                                    .disjunction()
                                                    .add(futureToCurrentConjunction)
                                                    .add(buildRevisionGreaterThanCriteria(knownRevision))
                                    );
                                }
                            }

                            return criteria.list();
                        }
                );

        Map<PriceListItemKey, PriceListItem> result = Maps.newHashMap();

        // Sorted by the same rule as getPriceListsItemsBy, so the first item per key has the
        // latest start in current mode or the earliest in next mode.
        List<PriceListItem> priceListItems = new ArrayList<>(criteriaResult);
        if (getNextPrices) {
            priceListItems.sort(Comparator.comparing(PriceListItem::getDateFrom));
        } else {
            priceListItems.sort(Comparator.comparing(PriceListItem::getDateFrom).reversed());
        }

        for (PriceListItem item : priceListItems) {
            PriceListItemKey key = item.getKey();

            if (key == null) { // не должно быть
                continue;
            }

            if (getNextPrices) {
                result.putIfAbsent(key, item);
            } else {
                // предпочитаем элемент, действующий на дату day
                boolean itemIsCurrent =
                        DateUtils.isBetweenIncludingLower(
                                day, item.getDateFrom(), item.getDateTo()
                        );

                PriceListItem oldItem = result.get(key);

                // A current item replaces an earlier pick that is not current. For example, on day
                // Apr 1, an item from Mar 1 to Mar 10 sorts first, then an open item from Feb 1 is
                // current and replaces it.
                if (oldItem == null ||
                        (itemIsCurrent && !DateUtils.isBetweenIncludingLower(
                                day, oldItem.getDateFrom(), oldItem.getDateTo())) ||
                        item.getDateFrom().after(oldItem.getDateFrom())) {
                    result.put(key, item);
                }

                // для диагностики
                if (oldItem != null &&
                        IntervalCriteria.intersects(oldItem.getDateCriteria(), item.getDateCriteria())) {
                    // Only overlapping intervals are reported; an earlier non-overlapping item
                    // that lost is dropped without a message.
                    LOG.warn.format(
                            "Diff: Multiple PriceListItems found for product %s and department %s " +
                                    "on date %tF: '%s' and '%s'",
                            key.getProduct(),
                            key.getDepartment().getName(),
                            day, item, oldItem
                    );
                }
            }
        }

        return result;
    }

    /**
     * The revision is written into raw SQL next to the column named by REVISION_PROPERTY; since it
     * is an int, the inserted text is only digits and an optional minus sign.
     */
    private static Criterion buildRevisionGreaterThanCriteria(int revision) {
        return Restrictions.sqlRestriction(
                String.format(
                        "%s > %s", PriceListItem.REVISION_PROPERTY, revision
                )
        );
    }

    private static Criterion buildRevisionLessOrEqualsThanCriteria(int revision) {
        return Restrictions.sqlRestriction(
                String.format(
                        "%s <= %s", PriceListItem.REVISION_PROPERTY, revision
                )
        );
    }

    /**
     * Keeps flushedByDepartment in step with the database: flush results adjust it item by item,
     * and run() fills it from every cached PriceListItem.
     */
    private class PriceListItemIndexUpdateListener implements FlushTaskListener, Runnable {
        @Override
        public void entityFlushTaskDone(EntitiesFlushTask task) {
            indexLock.writeLock().lock();

            try {
                // Deleted items are removed before updated and created ones are processed, all
                // under one write lock, so readers never see a half-applied flush.
                for (Guid id : task.getEntitiesToDeleteIds()) {
                    CachedEntity entityClone = task.getEntityPersistedCopy(id);

                    processIfPriceListItem(entityClone, flushedByDepartment::remove);
                }

                for (Guid id : task.getEntitiesToUpdateIds()) {
                    // An update removes the entry built from the persisted copy and then adds a
                    // fresh one, so the index never holds two entries for the same item.
                    CachedEntity entityClone = task.getEntityPersistedCopy(id);

                    processIfPriceListItem(entityClone, flushedByDepartment::remove);
                    processIfPriceListItem(entityClone, flushedByDepartment::add);
                }

                for (Guid id : task.getEntitiesToCreateIds()) {
                    CachedEntity entityClone = task.getEntityPersistedCopy(id);

                    processIfPriceListItem(entityClone, flushedByDepartment::add);
                }
            } finally {
                indexLock.writeLock().unlock();
            }
        }

        @Override
        public void run() {
            LOG.debug("PriceListItemDto_department: Indexing PriceListItems for flushed cache...");

            indexLock.writeLock().lock();
            try {
                ((AbstractMemoryEntityManager) em)
                        .getAllCached(PriceListItem.class)
                        .forEach(item ->
                                processIfPriceListItem(item, flushedByDepartment::add)
                        );
            } finally {
                indexLock.writeLock().unlock();
            }

            LOG.debug("PriceListItemDto_department: Indexing PriceListItems for flushed cache... done");
        }

        private void processIfPriceListItem(Object entity,
                                            Consumer<PriceListItemKeyAndDto> consumer) {
            // Null and entities of other types fail the instanceof check and are ignored, so flush
            // tasks may mix entity kinds.
            if (entity instanceof PriceListItem) {
                PriceListItem item = (PriceListItem) entity;

                consumer.accept(
                        new PriceListItemKeyAndDto(item.getKey(), new PriceListItemDto(item))
                );
            }
        }
    }
}
