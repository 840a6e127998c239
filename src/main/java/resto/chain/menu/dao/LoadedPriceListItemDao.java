/*
 * Keeps every price-list item in memory and answers lookups through two indexes that the entity
 * manager maintains: one groups items by department and orders them by start date, the other
 * groups them by owning document id. Date-based requests go through getProductsPricesByImpl. The
 * collection overload walks the departments and merges what the single-department overload
 * returns. That overload takes a date range from the department index, filters it by product and
 * end date, and keeps one item per key. The DTO variant wraps the same map, and both indexes are
 * registered in the constructor before any query reads them.
 */
package resto.chain.menu.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.store.Product;
import resto.back.timetable.KeyedTimeTableItem;
import resto.back.timetable.LoadedTimeTableItemDao;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dto.PriceListItemDto;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.Guid;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IndexedView;
import resto.index.IntervalCriteria;
import resto.utils.DateUtils;

@ServiceContext(RestoContexts.AEM)
public class LoadedPriceListItemDao
        extends LoadedTimeTableItemDao<PriceListItemKey, PriceListItem>
        implements PriceListItemDao {

    /**
     * Items are bucketed by department with plain equality and range-searched by dateFrom. Ties
     * break by id, and null dates sort first, so a missing start date comes before any real one.
     */
    private final IndexedView<PriceListItem, DepartmentEntity, Date>
            indexByDepartment = new DefaultIndexedView<>(
            "PriceListItem_department",
            PriceListItem.FUNCTION_DEPARTMENT,
            IndexHashingStrategy.EQUALITY,
            Predicates.alwaysTrue(),
            Entity.FUNCTION_ID,
            Ordering.natural().nullsFirst(),
            PriceListItem.FUNCTION_DATE_FROM,
            Ordering.natural().nullsFirst());

    /**
     * Items are bucketed by document id with the not-null equality strategy and ordered by id, so
     * getBy reads a single bucket.
     */
    private final IndexedView<PriceListItem, Guid, Guid>
            indexByDocumentId = new DefaultIndexedView<>(
            "PriceListItem_document",
            DocumentBasedTimeTableItem.FUNCTION_DOCUMENT_ID,
            IndexHashingStrategy.EQUALITY_NOTNULL,
            Predicates.alwaysTrue(),
            Entity.FUNCTION_ID,
            Ordering.natural(),
            Entity.FUNCTION_ID,
            Ordering.natural());

    /**
     * Создает Dao, выгружая в память все позиции прайс-листов.
     *
     * @param entityManager Менеджер сущностей, для которого создается Dao.
     */
    public LoadedPriceListItemDao(AbstractMemoryEntityManager entityManager) {
        super(PriceListItem.class, entityManager);
        // Registering with the entity manager is what fills these views; if a registration is
        // dropped, the matching lookup would only see an empty view.
        entityManager.addIndexedView(PriceListItem.class, indexByDepartment);
        entityManager.addIndexedView(PriceListItem.class, indexByDocumentId);
    }

    @Override
    public Collection<PriceListItem> getBy(AbstractDocument<?> doc) {
        // All items whose document id equals the document's id, in id order; an empty collection
        // if the document has none.
        return indexByDocumentId.getAll(doc.getId());
    }

    @Override
    @NotNull
    public Map<PriceListItemKey, PriceListItem> getPriceListsItemsBy(@NotNull Date day, @Nullable Collection<DepartmentEntity> departments, @Nullable Set<Product> products, boolean getNextPrices) {
        // The day is checked against the entity manager's period before the index is read.
        entityManager.assertDateInPeriod(day);
        return getProductsPricesByImpl(indexByDepartment, day, departments, products, getNextPrices);
    }

    @NotNull
    @Override
    public Map<PriceListItemKey, PriceListItemDto> getPriceListsItemDtosBy(@NotNull Date day,
            @Nullable Collection<DepartmentEntity> departments,
            @Nullable Set<Product> products, boolean getNextPrices,
            int knownRevision, @Nullable Date knownDay) {
        // Only full requests are handled: a caller must pass a negative knownRevision and a null
        // knownDay, otherwise this throws instead of returning a partial update.
        if (knownRevision >= 0 || knownDay != null) {
            throw new NotImplementedException("in-memory revision update request not implemented");
        }
        Map<PriceListItemKey, PriceListItem> items = getPriceListsItemsBy(day, departments, products, getNextPrices);
        // Guava returns a live view here, so each value read builds a fresh PriceListItemDto from
        // the underlying item.
        return Maps.transformValues(items, PriceListItemDto::new);
    }

    /**
     * Возвращает позиции для номенклатур из {@code products}, покрывающие (на дату {@code day})
     * группы организаций, указанные в {@code departments}.
     *
     * @param byDepartment  Индекс, хранящий коллекцию прайс-листов для каждой группы организации
     * @param day           Дата, на которую необходимо найти (актуальные) позиции прайс-листов
     * @param departments   Группы организаций, для которых ищутся позиции прайс-листов и которые должны покрываться результатом.
     *                      Если задано {@code null}, используются все из {@code byDepartment}.
     * @param products      Список номенклатур, цены для которых ищем. Если {@code null}, используем все номенклатуры для организации
     * @param getNextPrices {@code true} для поиска ближайших (но после указанной даты) позиций прайс-листов.
     *                      {@code false} для поиска позиций "на дату".
     * @return Позиции прайс-листов по их ключам.
     */
    protected static <TItem extends KeyedTimeTableItem<PriceListItemKey>> Map<PriceListItemKey, TItem> getProductsPricesByImpl(
            @NotNull IndexedView<TItem, DepartmentEntity, Date> byDepartment,
            @NotNull Date day,
            @Nullable Collection<DepartmentEntity> departments, @Nullable Set<Product> products, boolean getNextPrices) {
        // A null departments argument means every department present in the index; an empty
        // collection yields an empty map.
        Collection<DepartmentEntity> departmentsToLook = departments == null
                ? byDepartment.getKeySet()
                : departments;
        // Insertion order follows the first department that produced each key.
        Map<PriceListItemKey, TItem> result = Maps.newLinkedHashMap();
        for (DepartmentEntity department : departmentsToLook) {
            Map<PriceListItemKey, TItem> prices
                    = getProductsPricesByImpl(byDepartment, day, department, products, getNextPrices);
            // When two departments yield the same key, the later department's item replaces the
            // earlier one: for departments [A, B] both pricing key K, the result holds B's item
            // for K.
            result.putAll(prices);
        }
        return result;
    }

    /**
     * Возвращает позиции для номенклатур из {@code products}, покрывающие (на дату {@code day})
     * группу организаций, указанную  {@code department}.
     *
     * @param byDepartment  Индекс, хранящий коллекцию прайс-листов для каждой группы организации
     * @param day           Дата, на которую необходимо найти (актуальные) позиции прайс-листов
     * @param department    Группа организаций, для которой ищутся позиции прайс-листов
     * @param products      Список номенклатур, цены для которых ищем. Если {@code null}, используем все номенклатуры для организации
     * @param getNextPrices {@code true} для поиска ближайших (но после указанной даты) позиций прайс-листов.
     *                      {@code false} для поиска позиций "на дату".
     * @return Позиции прайс-листов по их ключам.
     */
    @NotNull
    protected static <TItem extends KeyedTimeTableItem<PriceListItemKey>> Map<PriceListItemKey, TItem> getProductsPricesByImpl(
            @NotNull IndexedView<TItem, DepartmentEntity, Date> byDepartment,
            @NotNull Date day,
            @NotNull DepartmentEntity department, @Nullable Set<Product> products, boolean getNextPrices) {
        List<TItem> items;
        if (getNextPrices) {
            // Upcoming mode takes items starting strictly after day in ascending start order, so
            // the first item seen for a key is the nearest future one.
            items = new ArrayList<>(byDepartment.searchRange(department, IntervalCriteria.greaterThan(day)));
        } else {
            // Items with a start on or before day come back in ascending order. Reversing them
            // puts the most recent start first, so the first hit per key is the one currently in
            // force.
            items = new ArrayList<>(byDepartment.searchRange(department, IntervalCriteria.lessOrEqualsThan(day)));
            Collections.reverse(items);
        }
        Map<PriceListItemKey, TItem> priceListItemMap = Maps.newHashMap();
        for (TItem item : items) {
            // A null products set keeps all products; otherwise items for other products are
            // skipped.
            if (products != null && !products.contains(item.getKey().getProduct()))
                continue;
            // The end date is exclusive. An item from Jan 1 to Mar 1 is skipped for day Mar 1 but
            // kept for Feb 28. Future items are not checked, since they start after day anyway.
            if (!getNextPrices && DateUtils.isBeforeOrEqual(item.getDateTo(), day))
                continue;
            PriceListItemKey key = item.getKey();
            // The first item per key wins, so ordering decides the result. With starts Jan 1 and
            // Feb 1 for key K and day Feb 10, the reversed list gives Feb 1 first, and Jan 1 is
            // ignored.
            if (!priceListItemMap.containsKey(key)) {
                priceListItemMap.put(key, item);
            }
        }
        return priceListItemMap;
    }
}
