/*
 * Ties a product to a running BigDecimal total. The product is fixed at construction, and addValue
 * grows the total over time.
 */
package resto.delivery.services.history;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.db.DataClass;

@DataClass
public class PairGuidBigDecimal {

    /**
     * Leaves value null, so calling addValue on an instance built this way throws a
     * NullPointerException.
     */
    protected PairGuidBigDecimal() {
        product = null;
        value = null;
    }

    public PairGuidBigDecimal(@NotNull final Product product, @NotNull final BigDecimal value){
        this.product = product;
        this.value = value;
    }

    @NotNull
    private final Product product;

    @NotNull
    private BigDecimal value;

    @NotNull
    public Product getProduct() {
        return product;
    }

    @NotNull
    public BigDecimal getValue() {
        return value;
    }

    /**
     * BigDecimal is immutable, so the field is replaced with the sum. For example, a value of 2
     * after addValue(1.5) becomes 3.5.
     */
    public void addValue(@NotNull final BigDecimal value) {
        this.value = this.value.add(value);
    }
}
