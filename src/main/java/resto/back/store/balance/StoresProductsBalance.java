/*
 * Snapshot of product balances on several stores at one moment. The public constructor takes two
 * maps keyed by store and product, one for amounts and one for sums. It regroups them into one
 * StoreBalance per store, which callers then look up by store.
 */
package resto.back.store.balance;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.StoreProductPair;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreBalance;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.collect.AmountMap;

/**
 * Остатки товаров на нескольких складах
 */
@DataClass
public class StoresProductsBalance {

    @NotNull
    private Date timestamp;
    
    @javax.validation.constraints.NotNull
    @NotNull
    private Map<Store, StoreBalance> balances;
    
    /**
     * The no-argument constructor only creates the empty map, so timestamp stays unset until
     * something else fills it.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected StoresProductsBalance() {
        balances = Maps.newHashMap();
    }
    
    public StoresProductsBalance(@NotNull Date timestamp, @NotNull AmountMap<StoreProductPair, BigDecimal> amountMap,
                                 @NotNull AmountMap<StoreProductPair, BigDecimal> sumMap) {
        balances = Maps.newHashMap();
        
        this.timestamp = DateUtils.copyDate(timestamp);
        
        // Uses the union of keys, so a pair present in only one map still gets an entry. Its other
        // value comes from getAmount on the map that lacks the key.
        Set<StoreProductPair> storeProductPairs = Sets.union(amountMap.getKeys(), sumMap.getKeys());
        
        for (StoreProductPair p : storeProductPairs) {
            Store store = p.getStore();
            Product product = p.getProduct();
            BigDecimal amount = amountMap.getAmount(p);
            BigDecimal sum = sumMap.getAmount(p);
            // Creates each store's StoreBalance once. For example, pairs (S1,P1) and (S1,P2) fill
            // one shared StoreBalance holding two products.
            if (!balances.containsKey(store)) {
                balances.put(store, new StoreBalance(store));
            }
            balances.get(store).setAmount(product, amount);
            balances.get(store).setSum(product, sum);
        }
    }
    
    public @NotNull Date getTimestamp() {
        return timestamp;
    }
    
    
    /**
     * Returns null for a store that appeared in none of the pairs.
     */
    @Nullable
    public StoreBalance getBalance(Store store) {
        return balances.get(store);
    }
    
    
    public @NotNull Collection<Store> getStores() {
        // The view is read-only but live over the internal key set.
        return Collections.unmodifiableCollection(balances.keySet());
    }
}
