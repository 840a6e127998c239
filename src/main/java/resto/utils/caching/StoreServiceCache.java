/*
 * Holds three Guava caches of product data: balances by date, last inventory dates by store, and
 * cost prices by department and estimated-price flag. Callers read with a get method, compute on a
 * miss (null), then store the result with the matching put method. Every entry expires after the
 * nomenclature update interval. Because values are weakly held, an entry can also vanish earlier
 * once no caller keeps the map. invalidateAll clears all three at once.
 */
package resto.utils.caching;

import com.google.common.base.MoreObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.store.Product;
import resto.back.store.ProductCostAndOutput;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.rpc.NotTransacted;

public class StoreServiceCache {

    /**
     * Inner map is keyed by Optional so that an entry without a department can sit beside
     * department entries.
     */
    @NotNull
    private final Cache<LocalDate, Map<Optional<DepartmentEntity>, Map<Product, BigDecimal>>> productBalanceCache;
    @NotNull
    private final Cache<Optional<Store>, Map<Product, Date>> lastInventoryCache;
    @NotNull
    private final Cache<DepartmentEstimatedPriceKey, Map<Product, ProductCostAndOutput>> productCostPricesCache;

    /**
     * All three caches share one expiry, read once here from the nomenclature update interval in
     * milliseconds; a later change to that property does not reach caches already built.
     */
    public StoreServiceCache(@NotNull RestoProperties restoProperties) {
        productBalanceCache = CacheBuilder.newBuilder()
                .expireAfterWrite(restoProperties.getNomenclatureUpdateInterval(), TimeUnit.MILLISECONDS)
                .weakValues()
                .build();
        lastInventoryCache = CacheBuilder.newBuilder()
                .expireAfterWrite(restoProperties.getNomenclatureUpdateInterval(), TimeUnit.MILLISECONDS)
                .weakValues()
                .build();
        productCostPricesCache = CacheBuilder.newBuilder()
                .expireAfterWrite(restoProperties.getNomenclatureUpdateInterval(), TimeUnit.MILLISECONDS)
                .weakValues()
                .build();
    }

    @Nullable
    public Map<Optional<DepartmentEntity>, Map<Product, BigDecimal>> getProductBalance(@NotNull LocalDate key) {
        // Returns null both when the date was never stored and when the entry has expired or its
        // value was collected.
        return productBalanceCache.getIfPresent(key);
    }

    public void putProductBalance(@NotNull LocalDate key, @NotNull Map<Optional<DepartmentEntity>, Map<Product, BigDecimal>> value) {
        productBalanceCache.put(key, value);
    }

    @Nullable
    public Map<Product, Date> getLastInventory(@Nullable Store store) {
        // Guava caches reject null keys, so a null store is wrapped as Optional.empty(); get and
        // put wrap the same way, so a null-store lookup finds a null-store put.
        return lastInventoryCache.getIfPresent(Optional.ofNullable(store));
    }

    public void putLastInventory(@Nullable Store store, @NotNull Map<Product, Date> value) {
        lastInventoryCache.put(Optional.ofNullable(store), value);
    }

    @Nullable
    public Map<Product, ProductCostAndOutput> getProductCostPrices(@NotNull DepartmentEstimatedPriceKey key) {
        return productCostPricesCache.getIfPresent(key);
    }

    public void putProductCostPrices(@NotNull DepartmentEstimatedPriceKey key, @NotNull Map<Product, ProductCostAndOutput> value) {
        productCostPricesCache.put(key, value);
    }

    /**
     * Clears every cache together so balances, inventory dates and cost prices are next computed
     * from the same data.
     */
    @NotTransacted
    public void invalidateAll() {
        productBalanceCache.invalidateAll();
        lastInventoryCache.invalidateAll();
        productCostPricesCache.invalidateAll();
    }

    /**
     * Cache key pairing a nullable department with the estimated-price flag; the same department
     * with true and with false gives two separate entries.
     */
    public static class DepartmentEstimatedPriceKey {

        @Nullable
        private final DepartmentEntity department;
        private final boolean withEstimatedPrice;

        public DepartmentEstimatedPriceKey(@Nullable DepartmentEntity department, boolean withEstimatedPrice) {
            this.department = department;
            this.withEstimatedPrice = withEstimatedPrice;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // getClass rather than instanceof, so an instance of a subclass never equals an
            // instance of this class.
            if (o == null || getClass() != o.getClass()) return false;
            DepartmentEstimatedPriceKey that = (DepartmentEstimatedPriceKey) o;
            // Objects.equals makes two keys with a null department and the same flag equal, e.g.
            // (null, true) matches (null, true) but not (null, false).
            return withEstimatedPrice == that.withEstimatedPrice &&
                    Objects.equals(department, that.department);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, which cache lookup depends on.
            return Objects.hash(department, withEstimatedPrice);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("department", department)
                    .add("withEstimatedPrice", withEstimatedPrice)
                    .toString();
        }
    }
}
