/*
 * Cell of a calculation card: one ingredient in one column, with its norm, unit cost and the sum
 * of both.
 */
package resto.back.reports.op1;

import java.math.BigDecimal;

import resto.back.store.Product;
import resto.db.DataClass;

@DataClass
public class OP1AssemblyChartItemProperties {
    private Product product;
    /**
     * Amount of the ingredient in the card, in its base unit.
     */
    private BigDecimal norm;
    private BigDecimal costPrice;
    /**
     * Norm times cost price; null unless both are known.
     */
    private BigDecimal sum;

    public OP1AssemblyChartItemProperties() {
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public BigDecimal getNorm() {
        return norm;
    }

    public void setNorm(BigDecimal norm) {
        this.norm = norm;
    }

    public BigDecimal getCostPrice() {
        return costPrice;
    }

    public void setCostPrice(BigDecimal costPrice) {
        this.costPrice = costPrice;
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }
}
