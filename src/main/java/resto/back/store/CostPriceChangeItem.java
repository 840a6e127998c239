/*
 * Change of a product's cost and sale price between two dates in a department: the cost price and
 * the sale price on each date.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.EvaluableDecimalValue;

@DataClass
public class CostPriceChangeItem {

    private Product product;
    private Date dateOne;
    private Date dateTwo;
    private EvaluableDecimalValue costPriceOnDateOne;
    private EvaluableDecimalValue costPriceOnDateTwo;
    private BigDecimal salePriceOnDateOne;
    private BigDecimal salePriceOnDateTwo;
    @Nullable
    private DepartmentEntity department;

    /**
     * Leaves every field null, including the prices the other constructor requires, until they are
     * filled another way.
     */
    @ConstructorWithoutArgs
    protected CostPriceChangeItem() {
    }

    public CostPriceChangeItem(@NotNull Product product, @NotNull Date dateOne, @NotNull Date dateTwo,
                               @NotNull EvaluableDecimalValue costPriceOnDateOne,
                               @NotNull EvaluableDecimalValue costPriceOnDateTwo,
                               @NotNull BigDecimal salePriceOnDateOne, @NotNull BigDecimal salePriceOnDateTwo,
                               @Nullable DepartmentEntity department) {
        this.product = product;
        this.dateOne = DateUtils.copyDate(dateOne);
        this.dateTwo = DateUtils.copyDate(dateTwo);
        // The cost and sale price objects are stored as the references passed in; only the two
        // dates go through DateUtils.copyDate.
        this.costPriceOnDateOne = costPriceOnDateOne;
        this.costPriceOnDateTwo = costPriceOnDateTwo;
        this.salePriceOnDateOne = salePriceOnDateOne;
        this.salePriceOnDateTwo = salePriceOnDateTwo;
        this.department = department;
    }

    /**
     * Only the cost on date two and the two sale prices can change after construction; the
     * product, dates, department and cost on date one stay as built.
     */
    public void setCostPriceOnDateTwo(@NotNull EvaluableDecimalValue costPriceOnDateTwo) {
        this.costPriceOnDateTwo = costPriceOnDateTwo;
    }

    /**
     * The sale price setters accept null although the constructor requires both prices, so code
     * reading the item must allow a missing sale price once these are called.
     */
    public void setSalePriceOnDateOne(@Nullable BigDecimal salePriceOnDateOne) {
        this.salePriceOnDateOne = salePriceOnDateOne;
    }

    public void setSalePriceOnDateTwo(@Nullable BigDecimal salePriceOnDateTwo) {
        this.salePriceOnDateTwo = salePriceOnDateTwo;
    }
}
