/*
 * Answers the same last-income lookup from the in-memory entity manager instead of the database.
 * It takes the map that getAllByDate returns for the date, keyed by store-product pair, and
 * filters it down to the requested stores. Unlike the database version, one item per store-product
 * pair can remain rather than one per product.
 */
package resto.back.store.recompute.dao.timetable.invoiceincome;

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
import resto.back.store.recompute.PriceTableInvoiceIncomeItem;
import resto.back.timetable.LoadedTimeTableItemDao;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;

@ServiceContext(RestoContexts.AEM)
public class LoadedPriceTableInvoiceIncomeItemDao extends LoadedTimeTableItemDao<StoreProductPair, PriceTableInvoiceIncomeItem>
    implements PriceTableInvoiceIncomeItemDao {

    @SuppressWarnings("WeakerAccess")
    public LoadedPriceTableInvoiceIncomeItemDao(AbstractMemoryEntityManager entityManager) {
        super(PriceTableInvoiceIncomeItem.class, entityManager);
    }

    @Override
    public Collection<PriceTableInvoiceIncomeItem> getStoreLastIncomes(@NotNull Date date, @Nullable Collection<Store> stores) {
        // Null stores means no restriction, so all values of the map are returned.
        if (stores == null) {
            return getAllByDate(date).values();
        }
        // An empty collection returns an empty list, whereas null returns everything.
        if (stores.isEmpty()) {
            return Collections.emptyList();
        }
        // filterKeys gives a live Guava view, so the predicate is evaluated lazily as the values
        // are iterated.
        return Maps.filterKeys(getAllByDate(date), new Predicate<StoreProductPair>() {
            // The stores are copied once into a hash set so that each key check is a constant-time
            // lookup.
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
