/*
 * One menu difference for the fronts: a product (with its size, when it has sizes) and the price
 * it gets, or had for a deleted position.
 */
package resto.chain.menu;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.db.DataClass;

@DataClass
public class MenuOrderItem {

    private Product product;

    @Nullable
    private ProductSize productSize;

    @Nullable
    private BigDecimal price;

    protected MenuOrderItem() {
    }

    public MenuOrderItem(@NotNull Product product, @Nullable ProductSize productSize, @Nullable BigDecimal price) {
        this.product = product;
        this.productSize = productSize;
        this.price = price;
    }

    public Product getProduct() {
        return product;
    }

    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    @Nullable
    public BigDecimal getPrice() {
        return price;
    }
}
