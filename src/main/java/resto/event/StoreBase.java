/*
 * An event that moves a product on a store (a sale, a stock write-off): which product and size,
 * how much of it and at which VAT rate. Store documents are built from such events.
 */
package resto.event;

import java.math.BigDecimal;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;

public interface StoreBase {

    Product getProduct();

    @Nullable
    ProductSize getProductSize();

    BigDecimal getAmount();

    BigDecimal getNdsPercent();
}
