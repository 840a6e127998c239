/*
 * One line of the goods needed for production: its number in the list, the product (ingredient),
 * the amount needed and the amount remaining on the store, with the product's main unit.
 */
package resto.chain.production;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.MeasureUnit;
import resto.back.store.Product;
import resto.db.DataClass;

@DataClass
public class GoodRecord {

    private int number;

    private Product product;

    private BigDecimal amount;

    @Nullable
    private BigDecimal remainder;

    protected GoodRecord() {
    }

    public GoodRecord(int number, @NotNull Product product, @NotNull BigDecimal amount, @Nullable BigDecimal remainder) {
        this.number = number;
        this.product = product;
        this.amount = amount;
        this.remainder = remainder;
    }

    public int getNumber() {
        return number;
    }

    public Product getProduct() {
        return product;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    @Nullable
    public BigDecimal getRemainder() {
        return remainder;
    }

    public MeasureUnit getUnit() {
        return product.getMainUnit();
    }
}
