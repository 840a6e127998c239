/*
 * Takes all items valid at a date from the loaded timetable and narrows them by optional store and
 * product collections. A null collection means no restriction, and an empty one means nothing
 * matches.
 */
package resto.back.store.recompute.dao;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableItem;
import resto.back.timetable.LoadedTimeTableItemDao;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;

/**
 * DAO для получения данных таблицы цен из аем
 */
@ServiceContext(RestoContexts.AEM)
public class LoadedPriceTableItemDao extends LoadedTimeTableItemDao<StoreProductPair, PriceTableItem> implements PriceTableItemDao {

    public LoadedPriceTableItemDao(AbstractMemoryEntityManager entityManager) {
        super(PriceTableItem.class, entityManager);
    }

    @Override
    public Map<StoreProductPair, PriceTableItem> getForStoresProducts(@NotNull Date date, @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        // An empty collection can match nothing, so the lookup is skipped entirely.
        if ((stores != null && stores.isEmpty()) || (products != null && products.isEmpty())) {
            return Collections.emptyMap();
        }
        if (stores == null && products == null) {
            // With no restriction, the full map from getAllByDate is returned unfiltered.
            return getAllByDate(date);
        }
        // filterKeys returns a live view over the map rather than a copy. The sets are copied
        // once, when the predicate is created, so each key test is a hash lookup. Example: stores
        // {A} with null products keeps every pair whose store is A.
        return Maps.filterKeys(getAllByDate(date), new Predicate<StoreProductPair>() {
            Set<Store> storesSet = (stores == null) ? null : Sets.newHashSet(stores);
            Set<Product> productsSet = (products == null) ? null : Sets.newHashSet(products);

            @Override
            public boolean apply(StoreProductPair input) {
                // Null keys are left out of the result.
                if (input == null) {
                    return false;
                }
                return (storesSet == null || storesSet.contains(input.getStore())) && (productsSet == null || productsSet.contains(input.getProduct()));
            }
        });
    }
}
