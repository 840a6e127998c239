/*
 * Exchange row of an incoming inventory: the counted amount of a product on a store, with its cost
 * and, for products with a correction, the difference in amount and cost the inventory made.
 */
package resto.transfer.documents;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.DefaultNull;

@DataClass
public class ExternalInventoryItem extends ExternalProductDocumentItem {

    @DefaultNull
    @Nullable
    private BigDecimal diffAmount;

    @DefaultNull
    @Nullable
    private BigDecimal diffCost;

    protected ExternalInventoryItem() {
    }

    public ExternalInventoryItem(@Nullable Store store, @NotNull Product product, @NotNull BigDecimal amount) {
        setProduct(product, amount, null);
        setStore(store);
    }

    @Nullable
    public BigDecimal getDiffAmount() {
        return diffAmount;
    }

    public void setDiffAmount(@Nullable BigDecimal diffAmount) {
        this.diffAmount = diffAmount;
    }

    @Nullable
    public BigDecimal getDiffCost() {
        return diffCost;
    }

    public void setDiffCost(@Nullable BigDecimal diffCost) {
        this.diffCost = diffCost;
    }
}
