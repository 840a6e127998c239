/*
 * Finds in the database the income price-table item in force for each product at a given date,
 * optionally limited to some stores. A criteria query selects the items whose interval covers the
 * date. The rows are then folded into one item per product, preferring the latest start date.
 */
package resto.back.store.recompute.dao.timetable.income;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableAllIncomeItem;
import resto.back.timetable.DbTimeTableItemDao;
import resto.back.timetable.TimeTableItem;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.utils.DateUtils;

@ServiceContext(RestoContexts.NOT_AEM)
public class DbPriceTableAllIncomeItemDao extends DbTimeTableItemDao<StoreProductPair, PriceTableAllIncomeItem>
        implements PriceTableAllIncomeItemDao {

    @SuppressWarnings({"WeakerAccess", "unchecked"})
    public DbPriceTableAllIncomeItemDao() {
        // Gives the timetable base DAO the entity class and the STORE_PRODUCT property.
        super(PriceTableAllIncomeItem.class, new Property(PriceTableAllIncomeItem.STORE_PRODUCT));
    }

    @Override
    public Collection<PriceTableAllIncomeItem> getStoreLastIncomes(@NotNull Date date, @Nullable Collection<Store> stores) {
        // PropertyUtil.split1 hands parts of the store collection to the lambda, and its results
        // are gathered into items. dateFrom must be at or before the date and dateTo strictly
        // after it, so an item ending exactly on the date is excluded.
        Collection<PriceTableAllIncomeItem> items = PropertyUtil.split1(
                stores, storesPart -> {
                    TypedCriteria<PriceTableAllIncomeItem> criteria = TypedCriteria.forClass(PriceTableAllIncomeItem.class)
                            .add(TimeTableItem.getDateFromProperty(PriceTableAllIncomeItem.class).lessOrEquals(date))
                            .add(TimeTableItem.DATE_TO.greaterThan(date));

                    // Null stores means no store filter. The outer stores is the one tested, so in
                    // that case storesPart is ignored.
                    if (stores != null) {
                        criteria.add(PriceTableAllIncomeItem.STORE.isIn(storesPart));
                    }

                    return criteria.list();
                }
        );

        Map<Product, PriceTableAllIncomeItem> result = new HashMap<>();

        for (PriceTableAllIncomeItem item : items) {
            // An item without a store-product pair has no product to key on, so it is dropped.
            if (item.getStoreProduct() == null) {
                continue;
            }

            Product product = item.getStoreProduct().getProduct();
            // A missing start date counts as the earliest possible, so it loses to any dated item:
            // given starts null and 200, the item starting at 200 is kept.
            Date dateFrom = item.getDateFrom() == null ? DateUtils.MIN_DATE : item.getDateFrom();

            if (result.containsKey(product)) {
                PriceTableAllIncomeItem containedItem = result.get(product);
                Date containedDateFrom = containedItem.getDateFrom() == null ? DateUtils.MIN_DATE : containedItem.getDateFrom();

                // Only a strictly earlier start is skipped; on equal starts, the item met later in
                // the query order replaces the one already held.
                if (dateFrom.getTime() < containedDateFrom.getTime()) {
                    continue;
                }
            }

            // The map is keyed by product alone, so when several stores are queried only one item
            // per product remains, whichever store it belongs to.
            result.put(product, item);
        }

        return result.values();
    }

}
