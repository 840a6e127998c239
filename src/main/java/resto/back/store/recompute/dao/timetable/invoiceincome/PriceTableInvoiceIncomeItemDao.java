/*
 * Item access of the PriceTableInvoiceIncome table, with the last income of each product on the given stores
 * (null meaning all) up to a date.
 */
package resto.back.store.recompute.dao.timetable.invoiceincome;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableInvoiceIncomeItem;
import resto.back.timetable.TimeTableItemDao;

public interface PriceTableInvoiceIncomeItemDao extends TimeTableItemDao<StoreProductPair, PriceTableInvoiceIncomeItem> {

    Collection<PriceTableInvoiceIncomeItem> getStoreLastIncomes(@NotNull Date date, @Nullable Collection<Store> stores);
}
