/*
 * Item access of the cost price table, with the lookup of the items valid at a date for a set of
 * stores and products (null meaning all).
 */
package resto.back.store.recompute.dao;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableItem;
import resto.back.timetable.TimeTableItemDao;

public interface PriceTableItemDao extends TimeTableItemDao<StoreProductPair, PriceTableItem> {

    Map<StoreProductPair, PriceTableItem> getForStoresProducts(@NotNull Date date, @Nullable Collection<Store> stores,
                                                              @Nullable Collection<Product> products);
}
