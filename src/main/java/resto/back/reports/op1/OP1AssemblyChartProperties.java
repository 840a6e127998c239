/*
 * Header of one calculation card column: its number, start date, the cost sum of the ingredients,
 * the sale price, the markup over the cost and the dish output.
 */
package resto.back.reports.op1;

import java.math.BigDecimal;
import java.util.Date;

import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class OP1AssemblyChartProperties {
    /**
     * One-based number of the column across all pages.
     */
    private int num;
    private Date dateFrom;
    /**
     * Cost sum of the ingredients, scaled for the card's amount of portions.
     */
    private BigDecimal sum;
    private BigDecimal salePrice;
    /**
     * Sale price minus the unscaled cost sum; null when there is no sale price.
     */
    private BigDecimal addPriceSum;
    /**
     * Output of one portion, in grams or millilitres.
     */
    private BigDecimal productOut;

    public OP1AssemblyChartProperties() {
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public Date getDateFrom() {
        return DateUtils.copyDate(dateFrom);
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
    }

    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(BigDecimal sum) {
        this.sum = sum;
    }

    public BigDecimal getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(BigDecimal salePrice) {
        this.salePrice = salePrice;
    }

    public BigDecimal getAddPriceSum() {
        return addPriceSum;
    }

    public void setAddPriceSum(BigDecimal addPriceSum) {
        this.addPriceSum = addPriceSum;
    }

    public BigDecimal getProductOut() {
        return productOut;
    }

    public void setProductOut(BigDecimal productOut) {
        this.productOut = productOut;
    }
}
