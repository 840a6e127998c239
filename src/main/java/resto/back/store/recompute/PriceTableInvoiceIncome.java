/*
 * Keeps a dated history of PriceTableInvoiceIncomeItem entries keyed by store-and-product pair, on
 * top of the generic TimeTable. It adds only a last-income lookup per store, which it delegates to
 * its DAO. Shared instances come from the service locator, like the other price tables.
 */
package resto.back.store.recompute;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.dao.timetable.invoiceincome.PriceTableInvoiceIncomeItemDao;
import resto.back.timetable.TimeTable;
import resto.core.RestoServiceLocator;

public class PriceTableInvoiceIncome extends TimeTable<StoreProductPair, PriceTableInvoiceIncomeItem> {
    /**
     * Same object as the superclass DAO, held under its concrete type so getStoreLastIncomes can
     * reach it.
     */
    private final PriceTableInvoiceIncomeItemDao priceTableItemDao;

    public PriceTableInvoiceIncome(PriceTableInvoiceIncomeItemDao itemDao) {
        super(itemDao);
        priceTableItemDao = itemDao;
    }

    public static PriceTableInvoiceIncome getInstance() {
        return RestoServiceLocator.get(PriceTableInvoiceIncome.class);
    }

    /**
     * The DAO takes the date first and the nullable store collection second; this method only
     * reorders them.
     */
    public Collection<PriceTableInvoiceIncomeItem> getStoreLastIncomes(@Nullable Collection<Store> stores, @NotNull Date date) {
        return priceTableItemDao.getStoreLastIncomes(date, stores);
    }
}
