/*
 * Caches price-list items for one department, a set of products and one moment, then answers
 * whether a product and size can be ordered at a given time and client price category. formData
 * must run first, because it replaces the whole cache and records the moment it was loaded for,
 * while checkProduct only reads that cache. Before any formData call the cache is empty, so every
 * product is reported as available. Scheduled entries active at the checked time take precedence
 * over unscheduled base entries.
 */
package resto.frontDelivery.checkers;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.PriceListItemKey;
import resto.chain.menu.dao.PriceListTable;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Проверяет наличие продукта на ценовом листе.
 * Важно правильно использовать время, для которого показано доступно ли блюдо.
 * Если две даты (время!) не совпадают, то, возможно, время посчитано неправильно (не на локальном времени ресторана).
 */
public class ProductPriceListChecker {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Мэп::Ид-Продукта->Цены-продукта
     */
    private Multimap<Guid, PriceListItem> prices = ArrayListMultimap.create();

    /**
     * Последняя (время!) дата, для которой был загружен кэш.
     */
    private Date lastDateForWhichCacheLoaded;

    /**
     * Each call replaces the previous cache entirely rather than merging into it.
     */
    public void formData(@NotNull DepartmentEntity department, @NotNull Date date, @NotNull Set<Product> products) {
        // The load moment is used only to warn in checkProduct when a different day is queried; it
        // never invalidates the cache.
        lastDateForWhichCacheLoaded = DateUtils.copyDate(date);
        prices = convertPrices(RestoServiceLocator.get(PriceListTable.class).getPriceListsItemsByUnsafe(date, Sets.newHashSet(department), products, false));
    }

    /**
     * Конвертировать из плоской мапы данных с ценами в структрированную Мэп::ИД-продукта->Цены-продукта
     * @param source плоский список цен
     * @return структурированный список цен
     */
    private static Multimap<Guid, PriceListItem> convertPrices(@NotNull Map<PriceListItemKey, PriceListItem> source) {
        Multimap<Guid, PriceListItem> result = ArrayListMultimap.create();
        for (Map.Entry<PriceListItemKey, PriceListItem> entry : source.entrySet()) {
            // Several keys can share one product, for example different sizes or price lists, so
            // all their items go into that product's list in the source map's iteration order.
            result.put(entry.getKey().getProduct().getId(), entry.getValue());
        }
        return result;
    }


    /**
     * Проверяет, включён ли продукт в ценовой лист.
     * @param productId Ид проверяемого продкута.
     * @param productSizeId Ид размера продукта.
     * @param fixPriceTime Время, для которого проверяется наличие на ценовом листе.
     * @param clientPriceCategory Ценовая категория по которой буден осуществляться заказ.
     * @return true, если продукт доступен
     */
    public boolean checkProduct(@NotNull Guid productId, @Nullable Guid productSizeId, @NotNull Date fixPriceTime, @Nullable ClientPriceCategory clientPriceCategory) {
        // This also covers the case where formData was never called, since the cache starts empty.
        if (!prices.containsKey(productId)) {
            //  Продукт не найден ни на одном ценовом листе = доступен.
            return true;
        }
        // A different day only logs a warning; the check still runs against the cached items.
        if (!org.apache.commons.lang3.time.DateUtils.isSameDay(fixPriceTime, lastDateForWhichCacheLoaded)) {
            LOG.warn.format("Cache loaded for day %s, but method checkProduct called for date %s (productId - %s)", lastDateForWhichCacheLoaded, fixPriceTime, productId);
        }

        //  Фильтруем по размеру продукта.
        Collection<PriceListItem> productPriceLists = prices.get(productId).stream()
                .filter(i ->
                        (productSizeId != null && productSizeId.equals(i.getProductSize() == null ? null : i.getProductSize().getId()))
                        || (productSizeId == null && i.getProductSize() == null)
                )
                .collect(Collectors.toList());

        // Only items whose size matches exactly pass the filter, and a null size id matches only
        // items without a size. If nothing matches, the product counts as included.
        boolean isIncludeInBasePriceList = true;
        for (PriceListItem productPriceList : productPriceLists) {
            if (productPriceList.isScheduled()) {
                // The first scheduled item active at fixPriceTime decides at once, wherever base
                // items sit in the list.
                if (productPriceList.getSchedule().isActiveAt(DateUtils.toLocalDateTime(fixPriceTime))) {
                    // A category-specific flag overrides the item's general flag, and categories
                    // missing from the map fall back to isIncluded.
                    return clientPriceCategory == null
                            ? productPriceList.isIncluded()
                            : productPriceList.getIncludeForCategories().getOrDefault(clientPriceCategory, productPriceList.isIncluded());
                }
            } else {
                // Unscheduled items are base entries, and if several match, the last one iterated
                // wins.
                isIncludeInBasePriceList = clientPriceCategory == null
                        ? productPriceList.isIncluded()
                        : productPriceList.getIncludeForCategories().getOrDefault(clientPriceCategory, productPriceList.isIncluded());
            }
        }
        // For example, a base item with included=false plus a scheduled item with included=true
        // gives true while the schedule is active and false otherwise.
        return isIncludeInBasePriceList;
    }
}
