/*
 * One line of a consolidated order passed to production: a product (with its container) and the
 * amount the store it goes to has ordered.
 */
package resto.chain.production;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class ConsolidatedOrder {

    @Nullable
    private Product product;

    @Nullable
    private Guid containerId;

    @Nullable
    private Store storeTo;

    private BigDecimal amount;

    public ConsolidatedOrder() {
    }

    @Nullable
    public Product getProduct() {
        return product;
    }

    @Nullable
    public Guid getContainerId() {
        return containerId;
    }

    @Nullable
    public Store getStoreTo() {
        return storeTo;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
