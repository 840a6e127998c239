/*
 * Item access of the PriceTableAllIncome table, with the last income of each product on the given stores
 * (null meaning all) up to a date.
 */
package resto.back.store.recompute.dao.timetable.income;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableAllIncomeItem;
import resto.back.timetable.TimeTableItemDao;

public interface PriceTableAllIncomeItemDao extends TimeTableItemDao<StoreProductPair, PriceTableAllIncomeItem> {

    Collection<PriceTableAllIncomeItem> getStoreLastIncomes(@NotNull Date date, @Nullable Collection<Store> stores);
}
