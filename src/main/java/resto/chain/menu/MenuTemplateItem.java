/*
 * Represents one row of a menu template price table. A row holds a position number, a product, an
 * optional size, an optional base-category price and a map of prices per client price category.
 * Two rows are equal only when all five values match. The base price is compared with
 * DecimalUtils.areEqual and hashed with DecimalUtils.hashCode, so equals and hashCode stay
 * consistent only while those two helpers agree. toString prints a null base price as "excluded".
 */
package resto.chain.menu;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.pricing.ClientPriceCategory;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.db.DataClassEntityField;
import resto.utils.DecimalUtils;

@DataClassEntityField
public class MenuTemplateItem {
    private int num;

    @NotNull
    private Product product;

    @Nullable
    private ProductSize productSize;

    @Nullable
    private BigDecimal priceForBaseCategory;

    @NotNull
    private Map<ClientPriceCategory, BigDecimal> pricesForCategories = Maps.newHashMap();

    /**
     * Leaves product null and starts with an empty category-price map.
     */
    public MenuTemplateItem() {
        product = null;
    }

    public MenuTemplateItem(int num, 
                            @NotNull Product product,
                            @Nullable ProductSize productSize,
                            @Nullable BigDecimal priceForBaseCategory,
                            @NotNull Map<ClientPriceCategory, BigDecimal> pricesForCategories) {
        this.num = num;
        this.product = product;
        this.productSize = productSize;
        this.priceForBaseCategory = priceForBaseCategory;
        // Stores the given map without copying it, so the caller and this item share it.
        this.pricesForCategories = pricesForCategories;
    }

    public int getNum() {
        return num;
    }

    @NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public ProductSize getProductSize() {
        return productSize;
    }

    @Nullable
    public BigDecimal getPriceForBaseCategory() {
        return priceForBaseCategory;
    }

    @NotNull
    public Map<ClientPriceCategory, BigDecimal> getPricesForCategories() {
        return pricesForCategories;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MenuTemplateItem that = (MenuTemplateItem) o;
        // Rows with the same product and size but a different num are unequal; num is boxed here
        // by Objects.equals.
        return Objects.equals(product, that.product)
                && Objects.equals(productSize, that.productSize)
                && Objects.equals(num, that.num)
                && DecimalUtils.areEqual(priceForBaseCategory, that.priceForBaseCategory)
                && Objects.equals(pricesForCategories, that.pricesForCategories);
    }

    @Override
    public int hashCode() {
        // The base price goes through DecimalUtils.hashCode, not BigDecimal.hashCode, so that
        // values areEqual treats as equal also hash alike in hash-based collections.
        return Objects.hash(product, productSize, num, DecimalUtils.hashCode(priceForBaseCategory), pricesForCategories);
    }

    @Override
    public String toString() {
        // For example, num 3 with size short name "L" and a null base price prints as "[3,
        // <product> (L), excluded]". With no size, the parentheses show "null".
        return String.format("[%d, %s (%s), %s]", num, product, productSize == null ? null : productSize.getShortName().getValue(), priceForBaseCategory == null ? "excluded" : priceForBaseCategory);
    }
}
