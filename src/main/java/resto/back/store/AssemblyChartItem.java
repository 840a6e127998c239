/*
 * A persisted line of an assembly chart: one ingredient product with the input, middle and output
 * amounts kept by the base chart item, plus an optional store restriction, an optional size, three
 * numbered in/out amount pairs and package data. The owning chart is attached through setChart and
 * must be set before getBaseAmount runs, because that method divides the rounded input amount by
 * the chart's assembled amount. Store and department filtering both go through storeSpecification,
 * where null matches everything. beforeSave rounds the amounts with the assembly chart strategy
 * before the item is stored.
 */
package resto.back.store;

import com.google.common.base.Function;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.Updatable;
import resto.db.hibernate.Property;
import resto.utils.DecimalUtils;
import resto.utils.math.MathStrategy;

@Entity
@Access(AccessType.FIELD)
@TableIndexes({
        // The clustered index on the chart id keeps each chart's items together on disk; the
        // second index serves lookups by product.
        @TableIndex(columnNames = {"assemblyChart_id"}, clustered = true),
        @TableIndex(columnNames = {"product"})
})
public class AssemblyChartItem extends AbstractProductChartItem<AssemblyChart, AssemblyChartItem> {

    // Guava function that extracts an item's product, for transforming collections of items.
    public static final Function<AssemblyChartItem, Product> ITEM_PRODUCT_FUNCTION = AbstractProductChartItem::getProduct;

    // Property paths for the owning chart and its id, so queries can name these fields without
    // string literals.
    public static final Property<AssemblyChart> ASSEMBLY_CHART = new Property<>("assemblyChart");
    public static final Property<Guid> ASSEMBLY_CHART_ID = new Property<>("assemblyChart.id");

    // Starts as null and is filled by setChart; it is declared not null for validation, so an item
    // must be attached to a chart before it is validated or saved.
    @ManyToOne
    @NotNull
    @org.jetbrains.annotations.NotNull
    private AssemblyChart assemblyChart = null;

    // Stored as serialized XML in one column; null means the item applies to every store and
    // department, see isSatisfiedBy and getDepartmentPredicate.
    @Type(type = "resto.db.hibernate.type.XMLSerializableType", parameters = {
            @Parameter(name = "className", value = "AssemblyChartItem"),
            @Parameter(name = "fieldName", value = "storeSpecification")
    })
    @DefaultNull
    private StoreSpecification storeSpecification;

    // The short constructor sets this to DEFAULT_PRODUCT_SIZE; the full constructor may pass null.
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSizeSpecification;

    // No constructor here sets the numbered amount pairs, so in memory they stay null until a
    // setter is called, even though the column default is 0; beforeSave checks the inputs for null
    // for this reason.
    @DefaultNumber(0)
    protected BigDecimal amountIn1;

    @DefaultNumber(0)
    protected BigDecimal amountOut1;

    @DefaultNumber(0)
    protected BigDecimal amountIn2;

    @DefaultNumber(0)
    protected BigDecimal amountOut2;

    @DefaultNumber(0)
    protected BigDecimal amountIn3;

    @DefaultNumber(0)
    protected BigDecimal amountOut3;

    @DefaultNumber(0)
    private BigDecimal packageCount;

    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid packageTypeId;

    // No-argument constructor for persistence frameworks; it leaves every field unset, including
    // the chart.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AssemblyChartItem() {
    }

    public AssemblyChartItem(@org.jetbrains.annotations.NotNull Product product, BigDecimal amountIn, BigDecimal amountMiddle, BigDecimal amountOut, int sortWeight) {
        // Creates a new id, uses the default product size, a zero package count and no package
        // type.
        this(Guid.next(), product, ProductSizeConstants.DEFAULT_PRODUCT_SIZE, amountIn, amountMiddle, amountOut, sortWeight, BigDecimal.ZERO, null);
    }

    public AssemblyChartItem(Guid id, @org.jetbrains.annotations.NotNull Product product,
                             @Nullable ProductSize productSizeSpecification,
                             BigDecimal amountIn, BigDecimal amountMiddle,
                             BigDecimal amountOut, int sortWeight,
                             BigDecimal packageCount,
                             @Nullable Guid packageTypeId) {
        // The base constructor takes the amounts in the order out, in, middle, so the arguments
        // are reordered here rather than passed as received.
        super(id, sortWeight, amountOut, amountIn, product, amountMiddle);
        this.productSizeSpecification = productSizeSpecification;
        this.packageCount = packageCount;
        this.packageTypeId = packageTypeId;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getBaseAmount(MathStrategy<BigDecimal> mathStrategy) {
        // Throws NullPointerException if no chart is attached yet. The input amount is rounded
        // with the assembly chart strategy before the caller's strategy divides, so the result
        // matches the value beforeSave would store; for example an input of 0.5 and an assembled
        // amount of 2 give 0.25 per unit of output.
        return mathStrategy.divide(DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn), this.assemblyChart.getAssembledAmount());
    }

    @Override
    public void setChart(@org.jetbrains.annotations.NotNull AssemblyChart assemblyChart) {
        this.assemblyChart = assemblyChart;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public AssemblyChart getChart() {
        return assemblyChart;
    }

    @org.jetbrains.annotations.NotNull
    public SetPredicate<DepartmentEntity> getDepartmentPredicate() {
        // Without a store specification the predicate accepts any department.
        return this.storeSpecification != null
                ? this.storeSpecification.getPredicate()
                : SetPredicate.getAny();
    }

    public boolean isSatisfiedBy(@Nullable Store store) {
        // A null specification accepts every store, including a null store; otherwise the
        // specification decides, null store included.
        return this.storeSpecification == null || this.storeSpecification.isSatisfiedBy(store);
    }

    @Nullable
    public StoreSpecification getStoreSpecification() {
        return storeSpecification;
    }

    public void setStoreSpecification(@Nullable StoreSpecification storeSpecification) {
        this.storeSpecification = storeSpecification;
    }

    @Nullable
    public ProductSize getProductSizeSpecification() {
        return productSizeSpecification;
    }

    public void setProductSizeSpecification(@Nullable ProductSize productSizeSpecification) {
        this.productSizeSpecification = productSizeSpecification;
    }

    // Call before persisting. amountIn, amountMiddle and amountOut are rounded without a null
    // check, so they must be set; the numbered input amounts are rounded only when present, and
    // the numbered output amounts are left as they are.
    public void beforeSave() {
        amountIn = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn);
        amountMiddle = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountMiddle);
        amountOut = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountOut);
        if (amountIn1 != null) {
            amountIn1 = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn1);
        }
        if (amountIn2 != null) {
            amountIn2 = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn2);
        }
        if (amountIn3 != null) {
            amountIn3 = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(amountIn3);
        }
    }

    public BigDecimal getAmountIn1() {
        return amountIn1;
    }

    public void setAmountIn1(BigDecimal amountIn1) {
        this.amountIn1 = amountIn1;
    }

    public BigDecimal getAmountOut1() {
        return amountOut1;
    }

    public void setAmountOut1(BigDecimal amountOut1) {
        this.amountOut1 = amountOut1;
    }

    public BigDecimal getAmountIn2() {
        return amountIn2;
    }

    public void setAmountIn2(BigDecimal amountIn2) {
        this.amountIn2 = amountIn2;
    }

    public BigDecimal getAmountOut2() {
        return amountOut2;
    }

    public void setAmountOut2(BigDecimal amountOut2) {
        this.amountOut2 = amountOut2;
    }

    public BigDecimal getAmountIn3() {
        return amountIn3;
    }

    public void setAmountIn3(BigDecimal amountIn3) {
        this.amountIn3 = amountIn3;
    }

    public BigDecimal getAmountOut3() {
        return amountOut3;
    }

    public void setAmountOut3(BigDecimal amountOut3) {
        this.amountOut3 = amountOut3;
    }

    public BigDecimal getPackageCount() {
        return packageCount;
    }

    public void setPackageCount(BigDecimal packageCount) {
        this.packageCount = packageCount;
    }

    public Guid getPackageTypeId() {
        return packageTypeId;
    }

    public void setPackageTypeId(Guid packageType) {
        this.packageTypeId = packageType;
    }
}
