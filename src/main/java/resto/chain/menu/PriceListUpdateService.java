/*
 * Builds price-list updates for clients from the revision and day each client last knew.
 * getPriceListUpdate is the core. It picks the highest revision it can read, decides between a
 * diff and a full reload, and loads matching items from PriceListItemDao. It splits them into
 * current and expired prices, and optionally adds next prices. Every group goes through
 * filterItemsAndLoadDocuments, which drops items whose document schedule is not requested and
 * collects document headers into the shared result. Diffs also list deleted item IDs. The batch
 * and flushed entry points only call getPriceListUpdate with fixed arguments or inside a read-only
 * session.
 */
package resto.chain.menu;

import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.DocumentsDao;
import resto.back.store.Product;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.dao.PriceListItemDao;
import resto.chain.menu.dao.PriceListTable;
import resto.chain.menu.dto.PriceListItemDto;
import resto.chain.menu.dto.PriceListUpdateDto;
import resto.chain.menu.dto.PriceListUpdateType;
import resto.chain.menu.dto.TreeMenuChangeDocumentHeaderDto;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.deleted.DeletedEntitiesInfoDao;
import resto.db.deleted.DeletedEntity;
import resto.db.deleted.DeletedEntityUtils;
import resto.db.hibernate.HibernateSession;
import resto.db.revisions.RevisionDao;
import resto.db.revisions.RevisionManager;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.rpc.VisibleForFront;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.time.PeriodScheduleInfo;

/**
 * Сервис получения цен по спискам цен
 * */
@RemoteService(name = "priceLists")
public class PriceListUpdateService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Возвращает массив {@link PriceListUpdateDto}, с дельтами для заданных ревизий по заданным датам.
     *
     * @param knownRevisionsByDates карта ревизий и дат на которые известны цены
     * @param knownDepartments      перечень подразделений, для которых требуется получить обновление
     * @return массив {@link PriceListUpdateDto} с дельтами цен
     */
    @Op(dontSendEntityUpdates = true)
    @UsesDB(requiresSync = false)
    public @NotNull
    static List<PriceListUpdateDto> getPriceListUpdateByKnownRevisions(
            @Arg("knownRevisionsByDates") Map<LocalDate, Integer> knownRevisionsByDates,
            @Arg("knownDepartments") Set<DepartmentEntity> knownDepartments
    ) {
        // Each (day, revision) entry gives exactly one DTO. The day is used as both the known and
        // the target day, next prices are off, and no product or schedule filter applies. An empty
        // map yields an empty list, and the list follows the map's iteration order.
        List<PriceListUpdateDto> result =
                knownRevisionsByDates.entrySet().stream()
                        .map(revisionByDate -> getPriceListUpdate(
                                revisionByDate.getValue(),
                                revisionByDate.getKey(),
                                revisionByDate.getKey(),
                                false,
                                knownDepartments,
                                null,
                                null
                        ))
                        .collect(Collectors.toList());

        return result;
    }

    /**
     * Аналог getPriceListUpdate, но в рамках сброса грязных данных
     */
    @NotTransacted
    @Op(dontSendEntityUpdates = true)
    public @NotNull
    static PriceListUpdateDto getPriceListUpdateFlushed(
            @Arg("knownRevision") int knownRevision,
            @Arg("knownDay") @Nullable LocalDate knownDay,
            @Arg("targetDay") @NotNull LocalDate targetDay,
            @Arg("includeNextPrices") boolean includeNextPrices,
            @Arg("departments") @Nullable Set<DepartmentEntity> departments,
            @Arg("products") @Nullable Set<Product> products,
            @Arg("schedules") @Nullable Set<Guid> schedules
    ) {
        // Pending entity changes are flushed first so the query below can see them. The query
        // itself then runs in a read-only Hibernate session.
        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();

        PriceListUpdateDto result = HibernateSession.execReadonly(() ->
                getPriceListUpdate(
                        knownRevision,
                        knownDay,
                        targetDay,
                        includeNextPrices,
                        departments,
                        products,
                        schedules
                )
        );
        return result;
    }

    /**
     * Вычисляет и возвращает изменения цен, начиная с ревизии knownRevision, по состоянию на дату targetDay.
     * <p>
     * Если knownRevision &lt; 0 и knownDay не задан, если knownRevision больше текущей выбранной ревизии
     * или если knownRevision меньше maxCleanedRevision, то вернет полный список цен.
     * <p>
     * Если включен флаг <code>includeNextPrices</code> то дополнительно будут возвращены следующие цены.
     *
     * @param knownRevision      последняя известная клиенту ревизия
     * @param knownDay           последний известный клиенту день.
     * @param targetDay          день, на который запрашиваются цены
     * @param includeNextPrices  включать ли отфильтрованные по дате следующие цены
     * @param departments        подразделения для сборки цен, может быть <code>null</code>
     * @param products           список продуктов, может быть <code>null</code>
     * @param schedules          список расписаний цен
     *
     * @return изменения цен с последней известной ревизии или список всех цен по состоянию на targetDay.
     */
    @Op(dontSendEntityUpdates = true)
    @UsesDB(requiresSync = false)
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public @NotNull
    static PriceListUpdateDto getPriceListUpdate(
            @Arg("knownRevision") int knownRevision,
            @Arg("knownDay") @Nullable LocalDate knownDay,
            @Arg("targetDay") @NotNull LocalDate targetDay,
            @Arg("includeNextPrices") boolean includeNextPrices,
            @Arg("departments") @Nullable Set<DepartmentEntity> departments,
            @Arg("products") @Nullable Set<Product> products,
            @Arg("schedules") @Nullable Set<Guid> schedules
    ) {
        final int selectedRevision;
        final int maxCleanedRevision;
        // Inside a transaction, the readable revision is the one just below the smallest
        // uncommitted revision: if the minimum uncommitted revision is 120, then 119 is used.
        // maxCleanedRevision is set to 0, which disables the purge check below.
        if (RestoServiceLocator.get(EntityManager.class).isInsideTransaction()) {
            selectedRevision = RestoServiceLocator.get(RevisionManager.class).getMinUncommittedRevision() - 1;
            maxCleanedRevision = 0;
        } else {
            selectedRevision = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();
            maxCleanedRevision = RestoServiceLocator.get(DeletedEntitiesInfoDao.class).getMaxCleanedRevision();
        }

        final boolean fullUpdate;
        // A negative revision with no known day means the client holds nothing yet, so everything
        // is sent.
        if (knownRevision < 0 && knownDay == null) {
            fullUpdate = true;
        } else if (knownRevision > selectedRevision) {
            LOG.warn.format("Cannot fulfill update request for revision %d greater than current max exportable revision %d (Local DB was rolled back?). Returning full update instead", knownRevision, selectedRevision);
            knownRevision = -1;
            knownDay = null;
            fullUpdate = true;
        } else if (maxCleanedRevision > knownRevision && maxCleanedRevision > 0) {
            LOG.warn.format("Cannot fulfill update request for revision %d less than current maxRevisionWithoutDeletedEntities %d (Client slept more than month?). Returning full update instead", knownRevision, maxCleanedRevision);
            knownRevision = -1;
            knownDay = null;
            fullUpdate = true;
        } else {
            fullUpdate = false;
        }

        final Date targetDayDate = DateUtils.toDate(targetDay);
        // The DAO receives ignoreBeforeDate as the known day. It is null when there is no known
        // day, including after a reset to a full update.
        final Date ignoreBeforeDate = knownDay == null ? null : DateUtils.toDate(knownDay);
        PriceListTable.validateKnownRevisionDayParams(knownRevision, ignoreBeforeDate);

        // The result carries selectedRevision, the target day and FULL or DIFF as decided above.
        // Its maps are filled in place below.
        final PriceListUpdateDto result =
                new PriceListUpdateDto(
                        selectedRevision,
                        targetDay,
                        fullUpdate ? PriceListUpdateType.FULL : PriceListUpdateType.DIFF
                );

        // The false flag here and the true flag in the next-prices query are the only difference
        // between the two DAO calls. Both take the same revision and day bounds.
        final Map<PriceListItemKey, PriceListItemDto> pricesDiff =
                RestoServiceLocator.get(PriceListItemDao.class).getPriceListsItemDtosBy(
                        targetDayDate,
                        departments,
                        products,
                        false,
                        knownRevision,
                        ignoreBeforeDate
                );

        // Each item is placed by whether targetDay falls within its dateFrom..dateTo range, with
        // the lower bound included. An item whose dateFrom is after targetDay therefore lands in
        // expired prices.
        final Map<PriceListItemKey, PriceListItemDto> currentPricesDiff = new HashMap<>(pricesDiff.size());
        final Map<PriceListItemKey, PriceListItemDto> expiredPricesDiff = new HashMap<>(pricesDiff.size());
        pricesDiff.forEach((k, v) -> {
            if (DateUtils.isBetweenIncludingLower(targetDay, v.getDateFrom(), v.getDateTo())) {
                currentPricesDiff.put(k, v);
            } else {
                expiredPricesDiff.put(k, v);
            }
        });

        // All groups share result.getDocuments(), so each document header is loaded at most once
        // per call and is returned with the prices.
        result.getCurrentPrices().putAll(filterItemsAndLoadDocuments(currentPricesDiff, schedules, result.getDocuments()));
        result.getExpiredPrices().putAll(filterItemsAndLoadDocuments(expiredPricesDiff, schedules, result.getDocuments()));

        if (includeNextPrices) {
            final Map<PriceListItemKey, PriceListItemDto> nextPricesDiff =
                    RestoServiceLocator.get(PriceListItemDao.class).getPriceListsItemDtosBy(
                            targetDayDate,
                            departments,
                            products,
                            true,
                            knownRevision,
                            ignoreBeforeDate
                    );

            result.getNextPrices().putAll(filterItemsAndLoadDocuments(nextPricesDiff, schedules, result.getDocuments()));
        }

        // Deleted IDs are added only to diffs, since a full update already carries the complete
        // current list.
        if (!fullUpdate) {
            result.getDeletedItemIds().addAll(listDeletedItemIds(knownRevision, departments));
        }
        return result;
    }

    /**
     * Keeps the items whose document matches the requested schedules, preserving input order
     * through a LinkedHashMap; null schedules keep everything. Guid.EMPTY in the set selects
     * documents without a schedule. With {EMPTY}, an item with an unscheduled document is kept.
     * With {EMPTY}, an item whose document has schedule S is skipped unless S is also in the set.
     * Headers of skipped items are still stored in documents.
     */
    @NotNull
    public static Map<PriceListItemKey, PriceListItemDto> filterItemsAndLoadDocuments(
            @NotNull Map<PriceListItemKey, PriceListItemDto> items,
            @Nullable Set<Guid> schedules,
            @NotNull Map<Guid, TreeMenuChangeDocumentHeaderDto> documents
    ) {
        DocumentsDao dao = RestoServiceLocator.get(DocumentsDao.class);

        Map<PriceListItemKey, PriceListItemDto> result = Maps.newLinkedHashMap();

        for (Map.Entry<PriceListItemKey, PriceListItemDto> entry : items.entrySet()) {
            PriceListItemKey key = entry.getKey();
            PriceListItemDto item = entry.getValue();
            TreeMenuChangeDocumentHeaderDto document = documents.computeIfAbsent(
                    item.getDocumentId(),
                    id -> dao.getFromDocument(TreeMenuChangeDocument.class, id,
                            docDto -> new TreeMenuChangeDocumentHeaderDto(docDto))
            );

            // If the loader returns null, computeIfAbsent stores nothing, and the call fails here
            // with a message naming the document and item.
            Objects.requireNonNull(document, String.format("Document not found: %s for item %s", item.getDocumentId(), item));

            PeriodScheduleInfo schedule = document.getSchedule();
            if (schedules != null && (schedule != null || !schedules.contains(Guid.EMPTY)) &&
                    (schedule == null || !schedules.contains(schedule.getId()))) {
                continue;
            }
            result.put(key, item);
        }

        return result;
    }

    @NotNull
    private static Set<Guid> listDeletedItemIds(int knownRevision, @Nullable Collection<DepartmentEntity> departments) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Inside a transaction deleted entities are taken from EntityManager, otherwise from the DB.
        final Set<Guid> result;
        // A read-only transaction also takes the EntityManager path.
        if (em.isInsideTransaction() || em.isInsideReadonlyTransaction()) {
            result = listDeletedItemIdsEm(knownRevision, departments);
        } else {
            result = DeletedEntityUtils.listDeletedItemIdsDb(PriceListItem.class, knownRevision, departments);
        }
        return result;
    }

    @NotNull
    private static Set<Guid> listDeletedItemIdsEm(int knownRevision, @Nullable Collection<DepartmentEntity> departments) {
        // Null departments means no department filter. The IDs are copied into a HashSet for
        // lookup. Revisions must be strictly greater than knownRevision, so with 100 known,
        // records from 101 onward are reported. The type is matched by PriceListItem's simple
        // class name.
        final Set<Guid> departmentIds = departments == null ? null :
                new HashSet<>(EntityUtil.getEntitiesIds(departments));
        final Set<Guid> result = RestoServiceLocator.get(EntityManager.class)
                .getAll(DeletedEntity.class)
                .stream()
                // ищем удаленные сущности нужного типа
                .filter(entity -> entity.getRevision() > knownRevision &&
                        entity.getEntityType().equals(PriceListItem.class.getSimpleName()) &&
                        // и которые пренадлежат актуальным для клиента подразделениям
                        (departmentIds == null || departmentIds.contains(entity.getDepartmentId())))
                // возвращаем их id, чтобы клиент мог их удалить
                .map(de -> de.getId())
                .collect(Collectors.toSet());
        return result;
    }
}
