/*
 * Sends lookups of invoice-income price-table items either to the database DAO, when a Hibernate
 * session is open, or else to the in-memory loaded DAO. Both DAOs are passed to the
 * AEMTimeTableItemDao base and also held here. getDao can therefore decide per call, and the
 * choice follows the session state at call time, not at construction.
 */
package resto.back.store.recompute.dao.timetable.invoiceincome;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableInvoiceIncomeItem;
import resto.back.timetable.AEMTimeTableItemDao;
import resto.db.hibernate.HibernateSession;

public class AllPriceTableInvoiceIncomeItemDao extends AEMTimeTableItemDao<StoreProductPair, PriceTableInvoiceIncomeItem>
        implements PriceTableInvoiceIncomeItemDao {

    /**
     * These are held in addition to the superclass copies because getDao must return them typed as
     * PriceTableInvoiceIncomeItemDao so that getStoreLastIncomes can be called.
     */
    private LoadedPriceTableInvoiceIncomeItemDao loadedItemDao;
    private DbPriceTableInvoiceIncomeItemDao dbItemDao;

    @SuppressWarnings({"WeakerAccess", "unchecked"})
    public AllPriceTableInvoiceIncomeItemDao(LoadedPriceTableInvoiceIncomeItemDao loadedItemDao, DbPriceTableInvoiceIncomeItemDao dbItemDao) {
        super(loadedItemDao, dbItemDao);

        this.loadedItemDao = loadedItemDao;
        this.dbItemDao = dbItemDao;
    }

    @Override
    public Collection<PriceTableInvoiceIncomeItem> getStoreLastIncomes(@NotNull Date date, @Nullable Collection<Store> stores) {
        return getDao().getStoreLastIncomes(date, stores);
    }

    @Override
    protected PriceTableInvoiceIncomeItemDao getDao() {
        // The session is checked on every call, so the same instance works inside and outside a
        // session.
        if (HibernateSession.isOpened()) {
            return dbItemDao;
        }

        return loadedItemDao;
    }

}
