/*
 * Keeps a dated history of PriceTableAllIncomeItem entries keyed by store-and-product pair, on top
 * of the generic TimeTable. Apart from the inherited time-table behaviour, it only forwards a
 * per-store last-income query to its DAO. Shared instances come from the service locator.
 */
package resto.back.store.recompute;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.dao.timetable.income.PriceTableAllIncomeItemDao;
import resto.back.timetable.TimeTable;
import resto.core.RestoServiceLocator;

public class PriceTableAllIncome extends TimeTable<StoreProductPair, PriceTableAllIncomeItem> {
    /**
     * The same DAO passed to the superclass, kept under its concrete type for the extra query.
     */
    private PriceTableAllIncomeItemDao priceTableItemDao;

    public PriceTableAllIncome(PriceTableAllIncomeItemDao itemDao) {
        super(itemDao);
        priceTableItemDao = itemDao;
    }

    public static PriceTableAllIncome getInstance() {
        return RestoServiceLocator.get(PriceTableAllIncome.class);
    }

    /**
     * Passes date and stores to the DAO in its own argument order; a null store collection is
     * allowed.
     */
    public Collection<PriceTableAllIncomeItem> getStoreLastIncomes(@Nullable Collection<Store> stores, @NotNull Date date) {
        return priceTableItemDao.getStoreLastIncomes(date, stores);
    }
}
