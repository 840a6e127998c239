/*
 * Finds in the database the invoice-income price-table item in force for each product at a given
 * date, optionally restricted to some stores. A criteria query fetches the items whose interval
 * covers the date. The rows are then reduced to one item per product, keeping the one with the
 * latest start date.
 */
package resto.back.store.recompute.dao.timetable.invoiceincome;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableInvoiceIncomeItem;
import resto.back.timetable.DbTimeTableItemDao;
import resto.back.timetable.TimeTableItem;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.utils.DateUtils;

@ServiceContext(RestoContexts.NOT_AEM)
public class DbPriceTableInvoiceIncomeItemDao extends DbTimeTableItemDao<StoreProductPair, PriceTableInvoiceIncomeItem>
        implements PriceTableInvoiceIncomeItemDao {

    @SuppressWarnings({"WeakerAccess", "unchecked"})
    public DbPriceTableInvoiceIncomeItemDao() {
        // Gives the timetable base DAO the entity class and the STORE_PRODUCT property.
        super(PriceTableInvoiceIncomeItem.class, new Property(PriceTableInvoiceIncomeItem.STORE_PRODUCT));
    }

    @Override
    public Collection<PriceTableInvoiceIncomeItem> getStoreLastIncomes(@NotNull Date date, @Nullable Collection<Store> stores) {
        // PropertyUtil.split1 feeds parts of the store collection to the lambda, and the results
        // are collected into items. The interval test is dateFrom at or before the date and dateTo
        // strictly after it, so an item ending exactly on the date is not returned.
        Collection<PriceTableInvoiceIncomeItem> items = PropertyUtil.split1(
                stores, storesPart -> {
                    TypedCriteria<PriceTableInvoiceIncomeItem> criteria = TypedCriteria.forClass(PriceTableInvoiceIncomeItem.class)
                            .add(TimeTableItem.getDateFromProperty(PriceTableInvoiceIncomeItem.class).lessOrEquals(date))
                            .add(TimeTableItem.DATE_TO.greaterThan(date));

                    // When stores is null, no store condition is added and storesPart goes unused,
                    // because the outer parameter is tested.
                    if (stores != null) {
                        criteria.add(PriceTableInvoiceIncomeItem.STORE.isIn(storesPart));
                    }

                    return criteria.list();
                }
        );

        Map<Product, PriceTableInvoiceIncomeItem> result = new HashMap<>();

        for (PriceTableInvoiceIncomeItem item : items) {
            // Without a store-product pair there is no product to key on, so the item is skipped.
            if (item.getStoreProduct() == null) {
                continue;
            }

            Product product = item.getStoreProduct().getProduct();
            // A null start is treated as the earliest date, so any dated item beats it: given
            // starts null and 200, the item starting at 200 is kept.
            Date dateFrom = item.getDateFrom() == null ? DateUtils.MIN_DATE : item.getDateFrom();

            if (result.containsKey(product)) {
                PriceTableInvoiceIncomeItem containedItem = result.get(product);
                Date containedDateFrom = containedItem.getDateFrom() == null ? DateUtils.MIN_DATE : containedItem.getDateFrom();

                // Only a strictly earlier start is skipped; on a tie, the item seen later in the
                // query result replaces the one already held.
                if (dateFrom.getTime() < containedDateFrom.getTime()) {
                    continue;
                }
            }

            // The key is the product alone, so across several requested stores a single item per
            // product survives, whichever store it belongs to.
            result.put(product, item);
        }

        return result.values();
    }

}
