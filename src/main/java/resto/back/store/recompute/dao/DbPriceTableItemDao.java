/*
 * Finds price table items in the database whose validity interval contains a date, limited to
 * given stores and products. It then reduces them to one item per store-product pair, keeping the
 * one with the latest start.
 */
package resto.back.store.recompute.dao;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableItem;
import resto.back.timetable.DbTimeTableItemDao;
import resto.back.timetable.TimeTableItem;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.utils.DateUtils;

/**
 * Дао для получения данных таблицы цен из БД
 */
@ServiceContext(RestoContexts.NOT_AEM)
public class DbPriceTableItemDao extends DbTimeTableItemDao<StoreProductPair, PriceTableItem> implements PriceTableItemDao {

    public DbPriceTableItemDao() {
        // The STORE_PRODUCT property is handed to the timetable base class as the item key.
        super(PriceTableItem.class, new Property(PriceTableItem.STORE_PRODUCT));
    }

    @Override
    public Map<StoreProductPair, PriceTableItem> getForStoresProducts(@NotNull Date date, @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        // split2 runs the query below on parts of the store and product collections and gathers
        // the results into one collection; it is also given a function that extracts an item's
        // product.
        Collection<PriceTableItem> items = PropertyUtil.split2(stores, products, (p) -> p.getStoreProduct().getProduct(), (storesPart, productsPart) -> {
            // An item matches when its start is on or before date and its end is strictly after
            // date, so an item ending exactly at date is excluded.
            TypedCriteria<PriceTableItem> criteria = TypedCriteria.forClass(PriceTableItem.class)
                    .add(TimeTableItem.getDateFromProperty(PriceTableItem.class).lessOrEquals(date))
                    .add(PriceTableItem.DATE_TO.greaterThan(date))
                    .add(PriceTableItem.STORE.isIn(storesPart))
                    .add(PriceTableItem.PRODUCT.isIn(productsPart));
            return criteria.list();
        });
        // для одной пары магазин-продукт оставляем запись с наибольшей датой начала
        Map<StoreProductPair, PriceTableItem> res = new HashMap<>();
        for (PriceTableItem item : items) {
            StoreProductPair storeProduct = item.getStoreProduct();
            // Items without a pair cannot be keyed and are skipped.
            if (storeProduct == null) {
                continue;
            }
            // A null start counts as the earliest possible date, so any item with a real start
            // replaces it.
            Date dateFrom = item.getDateFrom() == null ? DateUtils.MIN_DATE : item.getDateFrom();
            if (res.containsKey(storeProduct)) {
                PriceTableItem containedItem = res.get(storeProduct);
                Date containedDateFrom = containedItem.getDateFrom() == null ? DateUtils.MIN_DATE : containedItem.getDateFrom();
                // Only a strictly earlier start is skipped, so on equal starts the later item in
                // the collection wins. Example: starts 5 then 9 keep 9, and starts 9 then 5 also
                // keep 9.
                if (dateFrom.getTime() < containedDateFrom.getTime()) {
                    continue;
                }
            }
            res.put(storeProduct, item);
        }

        return res;
    }

}
