/*
 * Price table DAO that hands each lookup to either the database DAO or the in-memory DAO, chosen
 * per call by whether a Hibernate session is open. Both delegates are also passed to the timetable
 * base class.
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
import resto.back.timetable.AEMTimeTableItemDao;
import resto.db.hibernate.HibernateSession;

/**
 * DAO для таблицы цен, которая использует как DB так и Loaded дао
 */
public class AllPriceTableItemDao extends AEMTimeTableItemDao<StoreProductPair, PriceTableItem> implements PriceTableItemDao {

    /**
     * Kept here as well as in the base class so that getDao can return them typed as
     * PriceTableItemDao.
     */
    private LoadedPriceTableItemDao loadedItemDao;
    private DbPriceTableItemDao dbItemDao;

    public AllPriceTableItemDao(LoadedPriceTableItemDao loadedItemDao, DbPriceTableItemDao dbItemDao) {
        super(loadedItemDao, dbItemDao);
        this.loadedItemDao = loadedItemDao;
        this.dbItemDao = dbItemDao;
    }

    @Override
    public Map<StoreProductPair, PriceTableItem> getForStoresProducts(@NotNull Date date, @Nullable Collection<Store> stores, @Nullable Collection<Product> products) {
        // The delegate is chosen at call time, so the same instance gives database results inside
        // a session and loaded results outside one.
        return getDao().getForStoresProducts(date, stores, products);
    }

    @Override
    protected PriceTableItemDao getDao() {
        // В открытой сессии берём значения из БД, вне сессии - загруженные в память
        if (HibernateSession.isOpened()) {
            return dbItemDao;
        } else {
            return loadedItemDao;
        }
    }
}
