/*
 * Keeps a dated price history of values for each store-and-product pair, built on the generic
 * TimeTable with PriceTableItem entries. Lookups at a date or strictly before a date go through
 * the inherited time-table queries or straight to the DAO, and the value lookups fall back to
 * ProductValue.ZERO so callers never see null. The EntityManager only decides how the set of keys
 * is gathered. Shared instances come from the service locator.
 */
package resto.back.store.recompute;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.query.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.recompute.dao.PriceTableItemDao;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.EntityManager;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.index.IntervalCriteria;
import resto.utils.collect.CollectionsUtil;

public class PriceTable extends TimeTable<StoreProductPair, PriceTableItem> {
    /**
     * Used only in getAllKeys, to choose between a database query and the superclass key
     * collection.
     */
    private final EntityManager entityManager;
    private final PriceTableItemDao priceTableItemDao;

    public PriceTable(PriceTableItemDao itemDao, EntityManager entityManager) {
        super(itemDao);
        priceTableItemDao = itemDao;
        this.entityManager = entityManager;
    }

    @Override
    @NotNull
    public Collection<StoreProductPair> getAllKeys() {
        // With a database-backed manager the distinct keys come from one grouped query, so the
        // database does the work; otherwise the superclass supplies them.
        if (entityManager instanceof DbEntityManager) {
            String sql = "select storeProduct.store, storeProduct.product from PriceTableItem group by storeProduct.store, storeProduct.product";
            @SuppressWarnings("unchecked") Query<Object[]> query = (Query<Object[]>) new QueryBuilder(sql).createQuery(HibernateSession.get());
            List<Object[]> rows = query.list();
            List<StoreProductPair> pairs = Lists.newArrayList();
            // Each row holds the store at index 0 and the product at index 1, matching the order
            // of the select list.
            for (Object[] row : rows) {
                pairs.add(new StoreProductPair((Store) row[0], (Product) row[1]));
            }
            return pairs;
        } else {
            return super.getAllKeys();
        }
    }

    /**
     * Returns the last item the strictly-earlier interval criteria yields for the key, or null
     * when there is none.
     */
    @Nullable
    public PriceTableItem getByDateBefore(StoreProductPair key, Date date) {
        Collection<PriceTableItem> previousItems = getAllByCriteria(key, IntervalCriteria.lessThan(date));
        return CollectionsUtil.lastOrNull(previousItems);
    }

    /**
     * Returns ZERO when no item covers the date or the item has no value, so the result is never
     * null.
     */
    public ProductValue getProductValue(StoreProductPair key, Date date) {
        PriceTableItem item = getByDate(key, date);
        return item == null || item.getValue() == null ? ProductValue.ZERO : item.getValue();
    }

    /**
     * Collectors.toMap rejects duplicate keys and null values, so each item the DAO returns must
     * have a distinct store-product and a non-null value.
     */
    public Map<StoreProductPair, ProductValue> getProductsValues(@Nullable Collection<Store> stores, @Nullable Collection<Product> products, @NotNull Date date) {
        return priceTableItemDao.getForStoresProducts(date, stores, products).values().stream()
                .collect(Collectors.toMap(AbstractPriceTableItem::getStoreProduct, AbstractPriceTableItem::getValue));
    }

    /**
     * Same DAO lookup as getProductsValues, but maps each pair to the start date of its item.
     */
    public Map<StoreProductPair, Date> getProductsLastIncomes(@Nullable Collection<Store> stores, @Nullable Collection<Product> products, @NotNull Date date) {
        return priceTableItemDao.getForStoresProducts(date, stores, products).values().stream()
                .collect(Collectors.toMap(AbstractPriceTableItem::getStoreProduct, AbstractKeyedTimeTableItem::getDateFrom));
    }

    /**
     * Asks the DAO directly rather than going through getByDateBefore, and yields null when no
     * earlier item exists.
     */
    @Nullable
    public Date getDateFromBefore(StoreProductPair storeProductPair, Date currentDate) {
        PriceTableItem prevItem = priceTableItemDao.getByDateBefore(storeProductPair, currentDate);
        return prevItem == null ? null : prevItem.getDateFrom();
    }

    /**
     * Same ZERO fallback as getProductValue, but only items before the date are considered.
     */
    public ProductValue getPriceBefore(StoreProductPair key, Date date) {
        PriceTableItem item = getByDateBefore(key, date);
        return item == null || item.getValue() == null ? ProductValue.ZERO : item.getValue();
    }
    
    public static PriceTable getInstance() {
    	return RestoServiceLocator.get(PriceTable.class);
    }
}
