/*
 * Base for persisted line items of a product chart, each holding a product and three amounts (in,
 * middle and out) stored in the product's own units. Every amount has two kinds of accessor. The
 * plain accessor reads or writes the stored value. The weight accessor converts on the fly through
 * the product's unit weight: the getter multiplies and the setter divides, then stores the unit
 * result. The product must be set before any weight accessor or toString is used. Subclasses bind
 * an item to its concrete chart through the self-referencing type parameters and supply getChart
 * and setChart.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.ObsoleteFields;
import resto.db.OrderedHibernateEntity;
import resto.db.hibernate.Property;
import resto.utils.DecimalUtils;

/**
 * TChart and TItem refer to each other, so a concrete item class names its concrete chart and
 * getChart returns that type without a cast.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@ObsoleteFields({"percent1", "percent2"})
public abstract class AbstractProductChartItem<TChart extends AbstractProductChart<TItem>, TItem extends AbstractProductChartItem<TChart, TItem>> extends OrderedHibernateEntity {

    // Names the product field by string, so the literal must still match the field name below if
    // either is renamed.
    public static final Property<Product> PRODUCT = new Property<Product>("product");

    // Mapped with the custom ReferenceEntityType in a 64-character column; it is required once the
    // item is built or loaded, and every weight conversion reads its unit weight.
    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Column(length = 64)
    @org.jetbrains.annotations.NotNull
    protected Product product;

    // The three amounts are stored in product units, not weight; the weight accessors derive
    // weight from them on each call.
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected BigDecimal amountIn;

    @NotNull
    @org.jetbrains.annotations.NotNull
    protected BigDecimal amountMiddle;

    @NotNull
    @org.jetbrains.annotations.NotNull
    protected BigDecimal amountOut;

    // Leaves every field null for the persistence layer to fill; until that happens the plain
    // getters throw IllegalStateException.
    @ConstructorWithoutArgs
    protected AbstractProductChartItem() {
        product = null;
        amountIn = null;
        amountMiddle = null;
        amountOut = null;
    }

    // Parameters come in the order amountOut, amountIn, product, amountMiddle, which is not the
    // field order, so positional callers must match it exactly; all four are checked before any of
    // them is assigned.
    protected AbstractProductChartItem(Guid id, double sortWeight, @org.jetbrains.annotations.NotNull BigDecimal amountOut, @org.jetbrains.annotations.NotNull BigDecimal amountIn, @org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull BigDecimal amountMiddle) {
        super(id, sortWeight);
        if (amountOut == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountOut' of resto/back/store/AbstractProductChartItem.<init> must not be null");
        }
        if (amountIn == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountIn' of resto/back/store/AbstractProductChartItem.<init> must not be null");
        }
        if (product == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'product' of resto/back/store/AbstractProductChartItem.<init> must not be null");
        }
        if (amountMiddle == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountMiddle' of resto/back/store/AbstractProductChartItem.<init> must not be null");
        }
        this.amountOut = amountOut;
        this.amountIn = amountIn;
        this.product = product;
        this.amountMiddle = amountMiddle;
    }

    // Returns the owning chart as its concrete type; the contract is non-null for a fully built
    // item.
    @org.jetbrains.annotations.NotNull
    public abstract TChart getChart();

    // Protected, so re-parenting is limited to subclasses and classes in this package; a chart
    // must be supplied.
    protected abstract void setChart(@org.jetbrains.annotations.NotNull TChart chart);

    // Converts a unit amount to weight by multiplying by the product's unit weight with the
    // default decimal strategy; for example, 4 units of a product whose unit weight is 0.5 give 2.
    // A zero unit weight yields zero whatever the amount.
    @org.jetbrains.annotations.NotNull
    protected BigDecimal toAmountWeight(@org.jetbrains.annotations.NotNull BigDecimal amountUnit) {
        if (amountUnit == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountUnit' of resto/back/store/AbstractProductChartItem.toAmountWeight must not be null");
        }
        BigDecimal $result = DecimalUtils.DEFAULT_DECIMAL_STRATEGY.multiply(amountUnit, product.getUnitWeight());
        if ($result == null) {
            throw new IllegalStateException("@NotNull method resto/back/store/AbstractProductChartItem.toAmountWeight must not return null");
        }
        return $result;
    }

    // Inverse of toAmountWeight: it divides a weight by the product's unit weight under the
    // assembly-chart strategy, so a weight of 3 with unit weight 0.5 gives 6 units.
    @org.jetbrains.annotations.NotNull
    protected BigDecimal toAmountUnit(@org.jetbrains.annotations.NotNull BigDecimal amountWeight) {
        if (amountWeight == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountWeight' of resto/back/store/AbstractProductChartItem.toAmountUnit must not be null");
        }
        // A zero weight or a zero unit weight skips the division and returns the weight unchanged,
        // which avoids dividing by zero. With unit weight 0, a weight of 3 is stored as 3 units,
        // yet the weight getters then report 0.
        BigDecimal $result = DecimalUtils.isZero(amountWeight) || DecimalUtils.isZero(product.getUnitWeight()) ? amountWeight : DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.divide(amountWeight, product.getUnitWeight());
        if ($result == null) {
            throw new IllegalStateException("@NotNull method resto/back/store/AbstractProductChartItem.toAmountUnit must not return null");
        }
        return $result;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        Product $result = product;
        if ($result == null) {
            throw new IllegalStateException("@NotNull method resto/back/store/AbstractProductChartItem.getProduct must not return null");
        }
        return $result;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        if (product == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'product' of resto/back/store/AbstractProductChartItem.setProduct must not be null");
        }
        this.product = product;
    }

    // Computed on each call from the stored unit amount; no weight value is persisted.
    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountInWeight() {
        BigDecimal $result = toAmountWeight(amountIn);
        if ($result == null) {
            throw new IllegalStateException("@NotNull method resto/back/store/AbstractProductChartItem.getAmountInWeight must not return null");
        }
        return $result;
    }

    // Converts through toAmountUnit before storing, so the change lands on amountIn; with a zero
    // unit weight the weight is stored unconverted and getAmountInWeight then returns zero.
    public void setAmountInWeight(@org.jetbrains.annotations.NotNull BigDecimal amountInWeight) {
        if (amountInWeight == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountInWeight' of resto/back/store/AbstractProductChartItem.setAmountInWeight must not be null");
        }
        this.amountIn = toAmountUnit(amountInWeight);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountIn() {
        BigDecimal $result = amountIn;
        if ($result == null) {
            throw new IllegalStateException("@NotNull method resto/back/store/AbstractProductChartItem.getAmountIn must not return null");
        }
        return $result;
    }

    // Writes the unit amount directly with no conversion; use setAmountInWeight when the value is
    // a weight.
    public void setAmountIn(@org.jetbrains.annotations.NotNull BigDecimal amountIn) {
        if (amountIn == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountIn' of resto/back/store/AbstractProductChartItem.setAmountIn must not be null");
        }
        this.amountIn = amountIn;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountMiddleWeight() {
        BigDecimal $result = toAmountWeight(amountMiddle);
        if ($result == null) {
            throw new IllegalStateException("@NotNull method resto/back/store/AbstractProductChartItem.getAmountMiddleWeight must not return null");
        }
        return $result;
    }

    // Same conversion as setAmountInWeight, applied to amountMiddle.
    public void setAmountMiddleWeight(@org.jetbrains.annotations.NotNull BigDecimal amountMiddleWeight) {
        if (amountMiddleWeight == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountMiddleWeight' of resto/back/store/AbstractProductChartItem.setAmountMiddleWeight must not be null");
        }
        this.amountMiddle = toAmountUnit(amountMiddleWeight);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountMiddle() {
        BigDecimal $result = amountMiddle;
        if ($result == null) {
            throw new IllegalStateException("@NotNull method resto/back/store/AbstractProductChartItem.getAmountMiddle must not return null");
        }
        return $result;
    }

    public void setAmountMiddle(@org.jetbrains.annotations.NotNull BigDecimal amountMiddle) {
        if (amountMiddle == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountMiddle' of resto/back/store/AbstractProductChartItem.setAmountMiddle must not be null");
        }
        this.amountMiddle = amountMiddle;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountOutWeight() {
        BigDecimal $result = toAmountWeight(amountOut);
        if ($result == null) {
            throw new IllegalStateException("@NotNull method resto/back/store/AbstractProductChartItem.getAmountOutWeight must not return null");
        }
        return $result;
    }

    // Same conversion as setAmountInWeight, applied to amountOut.
    public void setAmountOutWeight(@org.jetbrains.annotations.NotNull BigDecimal amountOutWeight) {
        if (amountOutWeight == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountOutWeight' of resto/back/store/AbstractProductChartItem.setAmountOutWeight must not be null");
        }
        this.amountOut = toAmountUnit(amountOutWeight);
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmountOut() {
        BigDecimal $result = amountOut;
        if ($result == null) {
            throw new IllegalStateException("@NotNull method resto/back/store/AbstractProductChartItem.getAmountOut must not return null");
        }
        return $result;
    }

    public void setAmountOut(@org.jetbrains.annotations.NotNull BigDecimal amountOut) {
        if (amountOut == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amountOut' of resto/back/store/AbstractProductChartItem.setAmountOut must not be null");
        }
        this.amountOut = amountOut;
    }

    // Appends the unit amount and product name joined by "x" with no space, such as " 2xSalt"
    // after the base text; it needs a non-null product.
    @Override
    protected String toStringOverride() {
        return super.toStringOverride() + " " + amountIn + "x" + product.getName();
    }
}
