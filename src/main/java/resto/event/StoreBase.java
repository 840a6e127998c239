/*
 * An event that moves a product on a store (a sale, a stock write-off): which store, product and
 * size, how much of it and at which VAT rate. Store documents are built from such events.
 */
package resto.event;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.Store;
import resto.db.Guid;

public interface StoreBase {

    Guid getId();

    /**
     * The event this one belongs to (e.g. the dish a modifier was sold with), if any.
     */
    @Nullable
    Guid getParentId();

    Store getStore();

    Product getProduct();

    @Nullable
    ProductSize getProductSize();

    BigDecimal getAmount();

    BigDecimal getNdsPercent();
}
