/*
 * Describes one row of the alcohol sales report: the sale date, the product and the sold quantity
 * as a BigDecimal. Rows are built either with all three values at once or empty through the
 * argument-free constructor and then filled by the setters.
 */
package resto.back.reports.alcohol;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;

/**
 * Отчет "Продажи алкоголя". Строка отчета
 */
@DataClass
public class AlcoholSalesReportItem {
    /**
     * Дата продажи
     */
    @NotNull
    private Date date;
    /**
     * Товар
     */
    @NotNull
    private Product product;
    /**
     * Количество
     */
    @NotNull
    private BigDecimal amount;

    @ConstructorWithoutArgs
    public AlcoholSalesReportItem() {
    }

    public AlcoholSalesReportItem(@NotNull Date date, @NotNull Product product,
            @NotNull BigDecimal amount) {
        // The date goes through DateUtils.copyDate here and in setDate, while getDate returns the
        // stored field itself; product and amount are stored as given.
        this.date = DateUtils.copyDate(date);
        this.product = product;
        this.amount = amount;
    }

    public @NotNull Date getDate() {
        return date;
    }

    public void setDate(@NotNull Date date) {
        this.date = DateUtils.copyDate(date);
    }

    public @NotNull Product getProduct() {
        return product;
    }

    public void setProduct(@NotNull Product product) {
        this.product = product;
    }

    public @NotNull BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@NotNull BigDecimal amount) {
        this.amount = amount;
    }
}
