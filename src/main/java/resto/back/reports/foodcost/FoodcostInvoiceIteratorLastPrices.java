/*
 * Looks up the latest supplier price per product across a set of stores by running the inherited
 * invoice iteration with a FoodcostIncomeProcessorLastPrices. getPrices builds every store-product
 * pair, iterates up to the source's end date and returns the map that the processor filled.
 */
package resto.back.reports.foodcost;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.reorder.algorithms.LastIncomesInvoiceIterator;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;

public class FoodcostInvoiceIteratorLastPrices extends LastIncomesInvoiceIterator {

    public FoodcostInvoiceIteratorLastPrices() {
        super(null);
    }

    /**
     * Получение последних цен для продуктов.
     *
     * @param pricesSource ресурсы для поиска цен.
     * @param products     операция привязана к выбранным продуктам; если null - ко всем неудалённым продуктам.
     * @param stores       операция привязана к выбранным складам.
     * @return коллекция последних цен
     */
    public Map<Product, SupplierPrice> getPrices(@NotNull FoodcostPricesSource pricesSource,
                                                 @Nullable Collection<Product> products,
                                                 @NotNull Collection<Store> stores) {
        // A null product list means all not-deleted products from the EntityManager. An empty list
        // yields no pairs and an empty result.
        Collection<Product> productsToIterate = products == null
                ? RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Product.class)
                : products;

        // Forms the cross product of products and stores: 3 products and 2 stores give 6 pairs,
        // and no stores give none.
        List<StoreProductPair> storeProductPairs = productsToIterate.stream()
                .flatMap(product -> stores.stream().map(store -> new StoreProductPair(store, product)))
                .collect(Collectors.toList());

        // Keyed by product only, so a single price per product survives regardless of which store
        // it came from.
        Map<Product, SupplierPrice> result = Maps.newHashMap();

        // dateTo bounds the iteration, while dateFrom is handed to the processor as its startDate
        // filter.
        iterate(pricesSource.getDateTo(),
                storeProductPairs,
                new FoodcostIncomeProcessorLastPrices(pricesSource.getDateFrom(), result)
        );

        return result;
    }

}
