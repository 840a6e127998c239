/*
 * Holds values per store and product for one date. Values passed to addData under the same
 * StoreProductPair are combined by an AmountMap built on ProductValue.VECTOR_SPACE, and
 * getProductValuesByStoreProduct exposes the amounts that map holds.
 */
package resto.back.documents;

import java.time.ZonedDateTime;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.StoreProductPair;
import resto.back.store.recompute.ProductValue;
import resto.utils.collect.AmountMap;

public class DocumentTransactionsInfo {
    private final AmountMap<StoreProductPair, ProductValue> productValuesByStoreProduct;
    @NotNull
    private final ZonedDateTime date;

    public DocumentTransactionsInfo(@NotNull ZonedDateTime date) {
        this.productValuesByStoreProduct = AmountMap.newInstance(ProductValue.VECTOR_SPACE);
        this.date = date;
    }
    public void addData(@NotNull StoreProductPair key, @NotNull ProductValue value) {
        this.productValuesByStoreProduct.add(key, value);
    }

    @NotNull
    public Map<StoreProductPair, ProductValue> getProductValuesByStoreProduct() {
        // Returns whatever getAmounts gives, and no copy is made here.
        Map<StoreProductPair, ProductValue> amounts = this.productValuesByStoreProduct.getAmounts();

        return amounts;
    }

    @NotNull
    public ZonedDateTime getDate() {
        ZonedDateTime result = this.date;

        return result;
    }
}
