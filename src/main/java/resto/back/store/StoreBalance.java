/*
 * Records, for one store, a quantity (amounts) and a value (sums) per product. Zero is never
 * stored. The setters drop the entry when the value is zero, and the getters turn a missing entry
 * back into BigDecimal.ZERO, so an absent key always means zero. The AmountMap constructor copies
 * its input through those setters, so any zeros in the input are dropped too.
 */
package resto.back.store;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.utils.collect.AmountMap;

@DataClass
public class StoreBalance {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Store store;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Product, BigDecimal> amounts = Maps.newHashMap();

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Product, BigDecimal> sums = Maps.newHashMap();

    protected StoreBalance() {
        store = null;
    }

    public StoreBalance(@org.jetbrains.annotations.NotNull Store store) {
        this.store = store;
    }

    public StoreBalance(@org.jetbrains.annotations.NotNull Store store, @org.jetbrains.annotations.NotNull AmountMap<Product, BigDecimal> amounts, @org.jetbrains.annotations.NotNull AmountMap<Product, BigDecimal> sums) {
        // Copies each key from the source maps through the setters, so zero values in the source
        // never reach the internal maps.
        this(store);
        for (Product product : amounts.getKeys()) {
            setAmount(product, amounts.getAmount(product));
        }
        for (Product product : sums.getKeys()) {
            setSum(product, sums.getAmount(product));
        }
    }

    @org.jetbrains.annotations.NotNull
    public Store getStore() {
        return store;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount(@org.jetbrains.annotations.NotNull Product product) {
        BigDecimal amount = amounts.get(product);
        return (amount != null) ? amount : BigDecimal.ZERO;
    }

    public void setAmount(@org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull BigDecimal amount) {
        // The check uses signum() rather than equals(ZERO) so that any scale of zero counts. For
        // example, 0.00 has signum 0 and is removed, while equals would treat it as different from
        // 0.
        if (amount.signum() == 0) {
            amounts.remove(product);
        } else {
            amounts.put(product, amount);
        }
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum(@org.jetbrains.annotations.NotNull Product product) {
        BigDecimal sum = sums.get(product);
        return (sum != null) ? sum : BigDecimal.ZERO;
    }

    public void setSum(@org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull BigDecimal sum) {
        // Applies the same zero rule as setAmount: any scale of zero removes the product from
        // sums.
        if (sum.signum() == 0) {
            sums.remove(product);
        } else {
            sums.put(product, sum);
        }
    }

    @org.jetbrains.annotations.NotNull
    public Map<Product, BigDecimal> getAmounts() {
        // Returns the backing map itself, not a copy, so anything a caller writes into it,
        // including zeros, goes straight into this balance.
        return amounts;
    }

    @org.jetbrains.annotations.NotNull
    public Map<Product, BigDecimal> getSums() {
        return sums;
    }
}
