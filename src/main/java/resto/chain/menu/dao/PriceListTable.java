/*
 * Keeps the chain's price-list items as a time table and answers questions about them. It finds
 * schedule conflicts between new scheduled price items and existing ones, collects a department's
 * prices for one date or for each date of a period, and reads items through the in-period DAO or
 * outside it depending on the entity manager's loaded period. The nested loader decides which
 * items are loaded and which may be unloaded. On a non-chain call-center node the loader also
 * keeps prices of delivery-terminal departments that are outside its revision map, caching their
 * ids until clearInternalCaches resets them.
 */
package resto.chain.menu.dao;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.DateDetalization;
import resto.back.store.Product;
import resto.back.timetable.ConflictAwareTimeTable;
import resto.back.timetable.TimeTable;
import resto.back.timetable.TimeTableItemDao;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.Departmentable;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyInCriteriaEntity;
import resto.db.hibernate.TypedCriteria;
import resto.db.loaders.RevisionIncrementMode;
import resto.db.loaders.UsesRestoTempSubQueryIfTooManyEntities;
import resto.delivery.terminal.DeliveryTerminal;
import resto.index.IntervalCriteria;
import resto.replication.ReplicationState;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;
import resto.rpc.NotTransacted;
import resto.rpc.UsesDB;
import resto.utils.DateInterval;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.time.PeriodScheduleInfo;

/**
 * Класс-таблица данных цен.
 *
 * @see TimeTable
 */
public class PriceListTable extends ConflictAwareTimeTable<PriceListItemKey, PriceListItem> {

    public PriceListTable(final TimeTableItemDao<PriceListItemKey, PriceListItem> itemDao, EntityManager entityManager) {
        super(itemDao, entityManager);
    }

    /**
     * Only items with a schedule take part in the conflict search; all other items skip it.
     */
    @Override
    protected boolean isConflictSearchNeeded(@NotNull PriceListItem priceListItem) {
        return priceListItem.isScheduled();
    }

    /**
     * Fetches the existing items once for every department and product of the batch at dateFrom,
     * keeps only scheduled ones and groups them by partial key, then checks each new item only
     * against the old items sharing its partial key. The result maps each new item to its
     * conflicting old items; new items without conflicts have no entry.
     */
    @NotNull
    @Override
    public Map<PriceListItem, Collection<PriceListItem>> findConflictingItems(
                @NotNull SearchMode mode,
                @NotNull Date dateFrom,
                @NotNull Collection<PriceListItem> newItems) {
        // An empty batch returns a new mutable empty map without querying the DAO.
        if (newItems.isEmpty()) return new HashMap<PriceListItem, Collection<PriceListItem>>();

        // Departments are a lazy transformed view and may repeat, while products are copied into a
        // set so each product is passed to the DAO once.
        Collection<DepartmentEntity> departments = Collections2.transform(newItems, Departmentable.FUNCTION_DEPARTMENT);
        Set<Product> products = new HashSet<Product>(Collections2.transform(newItems, PriceListItem.FUNCTION_PRODUCT));

        Date dateInPeriod = em.fixDate(dateFrom);
        Collection<PriceListItem> allOldItems =
                RestoServiceLocator.get(PriceListItemDao.class)
                        .getPriceListsItemsBy(dateInPeriod, departments, products, mode.isGetNextItems())
                        .values();

        // Старые позиции только с расписанием, сгруппированные по частичному ключу
        Multimap<PriceListItemKey, PriceListItem> oldItemsMap =
                Multimaps.index(
                        Collections2.filter(allOldItems, PriceListItem::isScheduled),
                        item -> item.getKey().getPartialKey()
                );

        // An ArrayListMultimap keeps every conflicting old item per new item in the order found;
        // its asMap view is what the method returns.
        Multimap<PriceListItem, PriceListItem> conflictingItems = ArrayListMultimap.create();
        for (PriceListItem newItem : newItems) {
            final PeriodScheduleInfo newScheduleInfo = newItem.getSchedule();
            // Precondition: every new item must start exactly at dateFrom, because the old items
            // were fetched for that single date; a mismatch throws IllegalArgumentException naming
            // both dates.
            Validate.isTrue(dateFrom.equals(newItem.getDateFrom()), String.format(
                    "newItem.dateFrom %tF %<tT is different from common dateFrom %tF %<tT: %s",
                    newItem.getDateFrom(), dateFrom, newItem));
            // Items reaching this method are expected to be scheduled, so a missing schedule is
            // treated as broken data and throws rather than being skipped.
            Validate.notNull(newScheduleInfo, String.format(
                    "Schedule is null in document %s %s %tF %<tT assumed to be schedule-based for item %s",
                    newItem.getDocumentId(), newItem.getDocumentNumber(), newItem.getDateFrom(), newItem));

            // A partial key with no old items gives an empty collection, so the inner loop simply
            // does nothing.
            Collection<PriceListItem> oldItems = oldItemsMap.get(newItem.getKey().getPartialKey());
            for (PriceListItem oldItem : oldItems) {
                if (!oldItem.isScheduled()) continue;

                Guid oldDocumentId = oldItem.getScheduledDocument();
                final PeriodScheduleInfo oldScheduleInfo = oldItem.getSchedule();
                // Unless the mode includes the same document, old items from the new item's own
                // document are ignored, so re-saving a document does not conflict with its earlier
                // items.
                if (!mode.isIncludeSameDocument() && Objects.equals(newItem.getDocumentId(), oldItem.getDocumentId())) {
                    continue;
                }
                Validate.notNull(oldScheduleInfo, String.format(
                        "Schedule is null in document %s assumed be time-based by item %s",
                        oldDocumentId, oldItem));

                // Both tests must pass: two items whose schedules overlap but whose date ranges
                // are disjoint are not a conflict, and neither are items with overlapping dates
                // but separate schedules.
                if (newScheduleInfo.intersects(oldScheduleInfo) &&
                    IntervalCriteria.intersects(
                        oldItem.getDateCriteria(),
                        newItem.getDateCriteria()
                    )) {
                    conflictingItems.put(newItem, oldItem);
                }
            }
        }
        return conflictingItems.asMap();
    }

    /**
     * Builds the date list from the detalization and the corporation's date format settings, then
     * runs processAllByDate once per date and keeps the items of the given department. The
     * LinkedHashMap preserves the generated date order, and the department is matched by reference
     * (==), not by equals.
     */
    public Map<Date, Set<PriceListItem>> getProductsPriceByPeriod(final Date dateFrom, final Date dateTo, final DateDetalization detalization, final DepartmentEntity department) {
        final Map<Date, Set<PriceListItem>> prices = new LinkedHashMap<Date, Set<PriceListItem>>();
        final List<Date> allDates = detalization.getHandler().getAllDates(
                dateFrom, dateTo, CorporationService.getCorporation().getDateFormatSettings());
        for (final Date date : allDates) {
            processAllByDate(date, pairPriceListItemMap -> {
                Set<PriceListItem> priceListItems = new LinkedHashSet<PriceListItem>();
                for (Map.Entry<PriceListItemKey, PriceListItem> entry: pairPriceListItemMap.entrySet()) {
                    if (entry.getKey().getDepartment() == department) {
                        priceListItems.add(entry.getValue());
                    }
                }
                // The entry for a date is written only inside the callback, so the map holds
                // exactly the dates whose callback ran.
                prices.put(date, priceListItems);
            });
        }
        return prices;
    }

    /**
     * Maps each product of the department to its price on the given date; departments are compared
     * with equals here. If two keys of the department share a product, the last one visited
     * overwrites the earlier price.
     */
    public Map<Product, BigDecimal> getProductsPricesByDate(Date date, final DepartmentEntity department) {
        final Map<Product, BigDecimal> prices = new HashMap<Product, BigDecimal>();
        processAllByDate(date, priceListItemMap -> {
            for (Map.Entry<PriceListItemKey, PriceListItem> entry : priceListItemMap.entrySet()) {
                if (entry.getKey().getDepartment().equals(department))
                    prices.put(entry.getKey().getProduct(), entry.getValue().getPrice());
            }
        });
        return prices;
    }

    /**
     * Возвращает цены, действующие на заданную дату.
     * Если дата входит в период, чтение идёт в транзакции, иначе - в сессии Hibernate.
     *
     * @param date        Дата
     * @param departments Подразделения
     * @param products    Товары
     * @return Таблица цен
     */
    @NotTransacted
    @NotNull
    public Map<PriceListItemKey, PriceListItem> getPriceListItemsBy(@NotNull Date date,
            @NotNull Collection<DepartmentEntity> departments,
            @NotNull Set<Product> products,
            boolean getNextPrices) {

        // Only isInPeriod chooses the wrapper; both branches call the same DAO method with the
        // same arguments, so the returned map has the same form either way.
        return RestoServiceLocator.get(EntityManager.class).isInPeriod(date) ?
                RestoServiceLocator.get(EntityManager.class).callTransacted(() ->
                        RestoServiceLocator.get(PriceListItemDao.class).getPriceListsItemsBy(date, departments, products, getNextPrices))

                :HibernateSession.exec(() ->
                RestoServiceLocator.get(PriceListItemDao.class).getPriceListsItemsBy(date, departments, products, getNextPrices)
                );
        }

    /**
     * Содержит логику работы с загрузкой/выгрузкой данных таблицы
     */
    @UsesRestoTempSubQueryIfTooManyEntities
    public static class PriceListItemLoader extends TimeTable.KeyedTimeTableItemLoader<PriceListItemKey, PriceListItem> {
        /**
         * Ids of delivery-terminal departments outside the call center's revision map, read only
         * by canBeUnloaded. Null means not yet computed; it is filled on first use and reset by
         * clearInternalCaches.
         */
        @Nullable
        private Set<Guid> deliveryTerminalsDepartmentIds = null;

        /**
         * On a non-chain server whose current node's RMS department is a call center, the base
         * criterion is OR-ed with a department-in-list criterion, so prices of those terminal
         * departments load even when the base filter excludes them. Every other server uses the
         * base criterion unchanged.
         */
        @Override
        @NotNull
        protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
            if (!ServerInstance.isChain()) {
                // Для call-центра дополнительно загружаем цены подразделений терминалов доставки,
                // которые не входят в его карту ревизий
                DepartmentEntity department = ServerInstance.getCurrent().getOriginalCurrentNode().getRmsDepartment();
                if (department != null && department.isCallCenter()) {

                    ReplicationState state = RestoServiceLocator.get(ReplicationDao.class).getOrCreateState();
                    // A null revision map is treated as empty, so then every delivery terminal's
                    // department is added to the load criterion.
                    Map<Guid, Integer> revisionMap = state.getDepartmentRevisionMap(department.getId(), true);
                    Set<Guid> dependentDepartmentIds = (revisionMap == null) ? Collections.<Guid>emptySet() : revisionMap.keySet();

                    EntityManager em = RestoServiceLocator.get(EntityManager.class);
                    // Terminals here come from a criteria query and their departments are resolved
                    // through em.get, because the in-criterion needs department entities rather
                    // than ids.
                    Collection<DeliveryTerminal> terminals = TypedCriteria.forClass(DeliveryTerminal.class).list();
                    Set<DepartmentEntity> terminalDepartments =
                            terminals.stream()
                                    .map(DeliveryTerminal::getDepartmentEntityId)
                                    .filter(departmentId -> !dependentDepartmentIds.contains(departmentId))
                                    .map(departmentId -> em.get(DepartmentEntity.class, departmentId))
                                    .collect(Collectors.toSet());

                    Criterion loadCriterion = PropertyInCriteriaEntity.forCriterionFactory(PriceListItem.DEPARTMENT).isIn(terminalDepartments);
                    return HibernateUtil.or(super.createFilterCriterion(dateInterval), loadCriterion);
                }
            }
            return super.createFilterCriterion(dateInterval);
        }

        /**
         * On a call-center node an item may be unloaded only when the base loader allows it and
         * its department is not one of the extra terminal departments, so the prices loaded by
         * createFilterCriterion stay resident. Other servers defer entirely to the base rule.
         */
        @Override
        public boolean canBeUnloaded(@NotNull PriceListItem priceListItem, @NotNull Date periodStartDate) {
            if (!ServerInstance.isChain()) {
                DepartmentEntity department = ServerInstance.getCurrent().getOriginalCurrentNode().getRmsDepartment();
                if (department != null && department.isCallCenter()) {
                    if (deliveryTerminalsDepartmentIds == null) {
                        refreshDeliveryTerminalsDepartmentIds(department);
                    }
                    if(super.canBeUnloaded(priceListItem, periodStartDate)) {
                        // With an empty id set this reduces to the base rule, e.g. when every
                        // terminal department is already in the revision map.
                        return !deliveryTerminalsDepartmentIds.contains(priceListItem.getDepartment().getId());
                    }
                    return false;
                }
            }

            return super.canBeUnloaded(priceListItem, periodStartDate);
        }

        /**
         * Repeats the filtering done in createFilterCriterion but keeps only department ids and
         * takes terminals from em.getAll. The result stays cached until clearInternalCaches, so
         * terminals added later are not seen before that reset.
         */
        private void refreshDeliveryTerminalsDepartmentIds(@NotNull DepartmentEntity department) {
            ReplicationState state = RestoServiceLocator.get(ReplicationDao.class).getOrCreateState();
            Map<Guid, Integer> revisionMap = state.getDepartmentRevisionMap(department.getId(), true);
            Set<Guid> dependentDepartmentIds = (revisionMap == null) ? Collections.<Guid>emptySet() : revisionMap.keySet();
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            deliveryTerminalsDepartmentIds = em.getAll(DeliveryTerminal.class).stream()
                    .map(DeliveryTerminal::getDepartmentEntityId)
                    .filter(departmentId -> !dependentDepartmentIds.contains(departmentId))
                    .collect(Collectors.toSet());
        }

        /**
         * Price items always require a revision update, whatever the backup and revision maps
         * passed in.
         */
        @NotNull
        @Override
        public RevisionIncrementMode getRevisionIncrementMode
                (@NotNull PriceListItem entity, @Nullable final ByValue<PriceListItem> backup,
                 @NotNull LoggingMultiMap<String, CachedEntity> revisionKeepOld,
                 @NotNull LoggingMultiMap<String, CachedEntity> revisionResetToZero) {
            return RevisionIncrementMode.NEED_UPDATE;
        }

        /**
         * The next canBeUnloaded call on a call-center node then rebuilds the id set from the
         * current replication state and terminals.
         */
        public void clearInternalCaches() {
            deliveryTerminalsDepartmentIds = null;
        }
    }

    /**
     * Unlike getPriceListItemsBy, this opens no transaction or Hibernate session itself. Dates
     * inside the period are read through PriceListItemDao, and all other dates are read through
     * DbPriceListItemDao.
     */
    @UsesDB
    @NotNull
    public Map<PriceListItemKey, PriceListItem> getPriceListsItemsByUnsafe(
            @NotNull Date date,
            @NotNull Collection<DepartmentEntity> departments,
            @NotNull Set<Product> products,
            boolean getNextPrices) {
        return RestoServiceLocator.get(EntityManager.class).isInPeriod(date) ?
                RestoServiceLocator.get(PriceListItemDao.class).getPriceListsItemsBy(date, departments, products, getNextPrices)
                : RestoServiceLocator.get(DbPriceListItemDao.class).getPriceListsItemsBy(date, departments, products, getNextPrices);
    }

    /**
     * A known day and a known revision must be given together: a day with a negative revision, or
     * a non-negative revision without a day, throws. For example, (5, null) throws, while (-1,
     * null) and (5, someDay) pass.
     */
    public static void validateKnownRevisionDayParams(int knownRevision, @Nullable Date knownDay) {
        if (knownDay != null && knownRevision < 0) {
            throw new InconsistentRevisionDayException(String.format("knownRevision is not specified for differential update from knownDay %tF", knownDay));
        } else if (knownDay == null && knownRevision >= 0) {
            throw new InconsistentRevisionDayException(String.format("knownDay is not specified for differential update from knownRevision %d", knownRevision));
        }
    }

    /**
     * Returns the instance registered in the service locator rather than creating a new table.
     */
    public static PriceListTable getInstance() {
        return RestoServiceLocator.get(PriceListTable.class);
    }
}
