/*
 * Serves the same last-income lookup from the in-memory entity manager instead of the database. It
 * takes the map that getAllByDate returns for the date and keeps the entries whose store-product
 * key belongs to a requested store. The result therefore holds one item per store-product pair
 * rather than per product.
 */
package resto.back.store.recompute.dao.timetable.income;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableAllIncomeItem;
import resto.back.timetable.LoadedTimeTableItemDao;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;

@ServiceContext(RestoContexts.AEM)
public class LoadedPriceTableAllIncomeItemDao extends LoadedTimeTableItemDao<StoreProductPair, PriceTableAllIncomeItem>
    implements PriceTableAllIncomeItemDao {

    @SuppressWarnings("WeakerAccess")
    public LoadedPriceTableAllIncomeItemDao(AbstractMemoryEntityManager entityManager) {
        super(PriceTableAllIncomeItem.class, entityManager);
    }

    @Override
    public Collection<PriceTableAllIncomeItem> getStoreLastIncomes(@NotNull Date date, @Nullable Collection<Store> stores) {
        // Null means every store, so all values of the map are returned unfiltered.
        if (stores == null) {
            return getAllByDate(date).values();
        }
        // An empty store collection yields nothing, whereas null yields everything.
        if (stores.isEmpty()) {
            return Collections.emptyList();
        }
        // Guava's filterKeys returns a live view, so the predicate runs while the returned values
        // are iterated, not here.
        return Maps.filterKeys(getAllByDate(date), new Predicate<StoreProductPair>() {
            Set<Store> storesSet = Sets.newHashSet(stores);
            @Override
            public boolean apply(StoreProductPair input) {
                // A null key can match no store, so it is excluded.
                if (input == null) {
                    return false;
                }
                return storesSet.contains(input.getStore());
            }

        }).values();
    }

}
