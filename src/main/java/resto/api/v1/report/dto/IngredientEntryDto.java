/*
 * One row of the ingredient entry (product usage) report of the v1 API: a dish whose assembly
 * chart uses the product (or, deeper in the tree, a dish of the row above), its sale price and
 * cost, the product's cost and cost share in the dish, and the amounts per dish unit going in,
 * after cold processing and out, with the cold and hot losses in percent. IngredientReportHelper
 * adds the items of several charts of the same dish into one row.
 */
package resto.api.v1.report.dto;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AssemblyChartItem;
import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;

import static resto.utils.DecimalUtils.MATH_AMOUNT_STRATEGY;
import static resto.utils.DecimalUtils.isZero;

@XmlRootElement(name = "ingredientEntry")
@XmlAccessorType(XmlAccessType.NONE)
public class IngredientEntryDto {
    /**
     * Turns a ratio into a percentage.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    @XmlElement
    private UUID id;
    @XmlElement
    @Nullable
    private UUID parentId;
    @XmlElement
    @Nullable
    private UUID parentProductId;
    @XmlElement
    private int treeLevel;
    @XmlElement
    private UUID productId;
    @XmlElement
    private String productName;
    @XmlElement
    private String productNum;
    @XmlElement
    private UUID ingredientId;
    @XmlElement
    private String ingredientName;
    @XmlElement
    private BigDecimal dishSalePrice;
    @XmlElement
    private BigDecimal dishCostNorm;
    @XmlElement
    private BigDecimal productInDishCost;
    @XmlElement
    private BigDecimal dishCostPrice;
    @XmlElement
    private BigDecimal productCostPrice;
    /**
     * The amounts and losses start at zero, so a row whose chart has a zero assembled amount
     * writes 0 instead of dropping the element.
     */
    @XmlElement
    private BigDecimal amountInMainUnit = BigDecimal.ZERO;
    @XmlElement
    private BigDecimal amountInMeasureUnit = BigDecimal.ZERO;
    @XmlElement
    private BigDecimal amountMiddleMainUnit = BigDecimal.ZERO;
    @XmlElement
    private BigDecimal amountOutMainUnit = BigDecimal.ZERO;
    @XmlElement
    private BigDecimal coldLoss = BigDecimal.ZERO;
    @XmlElement
    private BigDecimal hotLoss = BigDecimal.ZERO;

    /**
     * The dish the row is about; not written out, its id and name are.
     */
    private Product sourceProduct;
    /**
     * The parent id kept as a Guid next to its UUID form, so getParentId returns it without
     * converting back.
     */
    private Guid parentGuid;

    @ConstructorWithoutArgs
    protected IngredientEntryDto() {
    }

    /**
     * Amounts are per unit of the dish the chart assembles; a chart with a zero assembled amount
     * gives zero amounts.
     */
    public IngredientEntryDto(@NotNull Guid id, @Nullable Guid parentId, BigDecimal dishSalePrice, BigDecimal dishCostNorm,
                              BigDecimal productInDishCost, BigDecimal dishCostPrice, BigDecimal productCostPrice,
                              @NotNull AssemblyChartItem item, @NotNull Product sourceProduct,
                              @Nullable IngredientEntryDto parentRecord, int treeLevel) {
        this.id = id.toUUID();
        this.parentGuid = parentId;
        this.parentId = parentId == null ? null : parentId.toUUID();
        // The parent's product id is taken from the parent row and is null when there is no parent
        // row.
        this.parentProductId = parentRecord == null ? null : parentRecord.productId;
        this.treeLevel = treeLevel;
        this.sourceProduct = sourceProduct;
        this.productId = sourceProduct.getId().toUUID();
        this.productName = sourceProduct.getName();
        this.productNum = sourceProduct.getNum();
        this.ingredientId = item.getProduct().getId().toUUID();
        this.ingredientName = item.getProduct().getName();
        this.dishSalePrice = dishSalePrice;
        this.dishCostNorm = dishCostNorm;
        this.productInDishCost = productInDishCost;
        this.dishCostPrice = dishCostPrice;
        this.productCostPrice = productCostPrice;

        // Divides by the chart's assembled amount to get amounts per dish unit, rounded by
        // MATH_AMOUNT_STRATEGY; for example, 500 going in for a chart that assembles 2 gives 250.
        // When the assembled amount is zero, the amounts keep their zero defaults and no division
        // takes place.
        final BigDecimal assembledAmount = item.getChart().getAssembledAmount();
        if (!isZero(assembledAmount)) {
            this.amountInMainUnit = MATH_AMOUNT_STRATEGY.divide(item.getAmountInWeight(), assembledAmount);
            this.amountInMeasureUnit = MATH_AMOUNT_STRATEGY.divide(item.getAmountIn(), assembledAmount);
            this.amountMiddleMainUnit = MATH_AMOUNT_STRATEGY.divide(item.getAmountMiddleWeight(), assembledAmount);
            this.amountOutMainUnit = MATH_AMOUNT_STRATEGY.divide(item.getAmountOutWeight(), assembledAmount);
        }
        // The cold loss is the share lost between going in and after cold processing: in 250 and
        // middle 200 give 100 × (1 − 0.8) = 20 percent. It is skipped when nothing goes in, which
        // leaves it at 0.
        if (!isZero(amountInMainUnit)) {
            this.coldLoss = HUNDRED.multiply(BigDecimal.ONE.subtract(MATH_AMOUNT_STRATEGY.divide(amountMiddleMainUnit, amountInMainUnit)));
        }
        // The hot loss compares the output with the middle amount in the same way: middle 200 and
        // out 150 give 100 × (1 − 0.75) = 25 percent. It is skipped when the middle amount is
        // zero.
        if (!isZero(amountMiddleMainUnit)) {
            this.hotLoss = HUNDRED.multiply(BigDecimal.ONE.subtract(MATH_AMOUNT_STRATEGY.divide(amountOutMainUnit, amountMiddleMainUnit)));
        }
    }

    /**
     * Gives the dish object itself, for callers that need more of it than the id, name and number
     * that are written out.
     */
    @NotNull
    public Product getSourceProduct() {
        return sourceProduct;
    }

    /**
     * Returns the Guid form of the parent id; the UUID form is the one that gets written.
     */
    @Nullable
    public Guid getParentId() {
        return parentGuid;
    }

    public BigDecimal getProductInDishCost() {
        return productInDishCost;
    }

    /**
     * Overwrites the cost and leaves every other figure as it was.
     */
    public void setProductInDishCost(BigDecimal productInDishCost) {
        this.productInDishCost = productInDishCost;
    }

    public BigDecimal getAmountInMainUnit() {
        return amountInMainUnit;
    }

    /**
     * Setting an amount does not recompute coldLoss or hotLoss.
     */
    public void setAmountInMainUnit(BigDecimal amountInMainUnit) {
        this.amountInMainUnit = amountInMainUnit;
    }

    public BigDecimal getAmountInMeasureUnit() {
        return amountInMeasureUnit;
    }

    public void setAmountInMeasureUnit(BigDecimal amountInMeasureUnit) {
        this.amountInMeasureUnit = amountInMeasureUnit;
    }

    public BigDecimal getAmountMiddleMainUnit() {
        return amountMiddleMainUnit;
    }

    public void setAmountMiddleMainUnit(BigDecimal amountMiddleMainUnit) {
        this.amountMiddleMainUnit = amountMiddleMainUnit;
    }

    public BigDecimal getAmountOutMainUnit() {
        return amountOutMainUnit;
    }

    public void setAmountOutMainUnit(BigDecimal amountOutMainUnit) {
        this.amountOutMainUnit = amountOutMainUnit;
    }

    /**
     * The losses have no getters; they are only written out.
     */
    public void setColdLoss(BigDecimal coldLoss) {
        this.coldLoss = coldLoss;
    }

    public void setHotLoss(BigDecimal hotLoss) {
        this.hotLoss = hotLoss;
    }
}
