/*
 * Cost estimates of a product at a date, as sent to the client: the sliding average cost, the cost
 * of the last income, the same two computed from the ingredients of its assembly chart, the
 * operating cost, and the output comment of its chart. Any of them may be missing.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.EvaluableDecimalValue;

@DataClass
public class ProductCostAndOutput {

    private Product product;
    private Date date;
    @Nullable
    private EvaluableDecimalValue slidingAverageCost;
    @Nullable
    private BigDecimal lastIncomeCost;
    @Nullable
    private EvaluableDecimalValue ingredientWiseSlidingCost;
    @Nullable
    private EvaluableDecimalValue ingredientWiseLastCost;
    @Nullable
    private EvaluableDecimalValue operatingCost;
    @Nullable
    private String outputComment;

    @ConstructorWithoutArgs
    protected ProductCostAndOutput() {
    }

    public ProductCostAndOutput(@NotNull Product product, @NotNull Date date,
                                @Nullable EvaluableDecimalValue slidingAverageCost, @Nullable BigDecimal lastIncomeCost,
                                @Nullable EvaluableDecimalValue ingredientWiseSlidingCost,
                                @Nullable EvaluableDecimalValue ingredientWiseLastCost,
                                @Nullable EvaluableDecimalValue operatingCost, @Nullable String outputComment) {
        this.product = product;
        this.date = DateUtils.copyDate(date);
        this.slidingAverageCost = slidingAverageCost;
        this.lastIncomeCost = lastIncomeCost;
        this.ingredientWiseSlidingCost = ingredientWiseSlidingCost;
        this.ingredientWiseLastCost = ingredientWiseLastCost;
        this.operatingCost = operatingCost;
        this.outputComment = outputComment;
    }

    public Product getProduct() {
        return product;
    }

    @Nullable
    public EvaluableDecimalValue getSlidingAverageCost() {
        return slidingAverageCost;
    }

    @Nullable
    public EvaluableDecimalValue getIngredientWiseSlidingCost() {
        return ingredientWiseSlidingCost;
    }

    @Nullable
    public EvaluableDecimalValue getOperatingCost() {
        return operatingCost;
    }
}
