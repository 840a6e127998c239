/*
 * Routes lookups of income price-table items to one of two DAOs: the database one while a
 * Hibernate session is open, otherwise the in-memory loaded one. Both DAOs go to the
 * AEMTimeTableItemDao base and are also kept here, so that getDao can choose between them on every
 * call.
 */
package resto.back.store.recompute.dao.timetable.income;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Store;
import resto.back.store.recompute.PriceTableAllIncomeItem;
import resto.back.timetable.AEMTimeTableItemDao;
import resto.db.hibernate.HibernateSession;

public class AllPriceTableAllIncomeItemDao extends AEMTimeTableItemDao<StoreProductPair, PriceTableAllIncomeItem>
        implements PriceTableAllIncomeItemDao {

    /**
     * These are kept alongside the superclass copies because getDao returns them typed as
     * PriceTableAllIncomeItemDao, which is the type getStoreLastIncomes needs.
     */
    private LoadedPriceTableAllIncomeItemDao loadedItemDao;
    private DbPriceTableAllIncomeItemDao dbItemDao;

    @SuppressWarnings({"WeakerAccess", "unchecked"})
    public AllPriceTableAllIncomeItemDao(LoadedPriceTableAllIncomeItemDao loadedItemDao, DbPriceTableAllIncomeItemDao dbItemDao) {
        super(loadedItemDao, dbItemDao);

        this.loadedItemDao = loadedItemDao;
        this.dbItemDao = dbItemDao;
    }

    @Override
    public Collection<PriceTableAllIncomeItem> getStoreLastIncomes(@NotNull Date date, @Nullable Collection<Store> stores) {
        return getDao().getStoreLastIncomes(date, stores);
    }

    @Override
    protected PriceTableAllIncomeItemDao getDao() {
        // The session is checked on each call, so one instance can serve callers both inside and
        // outside a session.
        if (HibernateSession.isOpened()) {
            return dbItemDao;
        }

        return loadedItemDao;
    }

}
