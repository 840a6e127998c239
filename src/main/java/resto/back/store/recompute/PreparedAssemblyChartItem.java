/*
 * Persists one ingredient line of a prepared assembly chart: a product, an amount, an optional
 * store specification limiting which departments the line applies to, and an optional product
 * size. getDepartmentPredicate and isSatisfiedBy both read the store specification and treat its
 * absence as "applies to every store". getSpecification combines product, size and that predicate
 * into an AssemblyChartItemSpecification. ITEM_PRODUCT_FUNCTION and PRODUCT expose the product to
 * Guava transformations and property-based lookups.
 */
package resto.back.store.recompute;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.SetPredicate;
import resto.back.store.Store;
import resto.back.store.StoreSpecificationEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.OrderedHibernateEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.utils.DecimalUtils;

@Entity
@Access(value = AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = {"assemblyChart_id"}, clustered = true))
public class PreparedAssemblyChartItem extends OrderedHibernateEntity {
    // Maps an item to its product, for Guava transforms over collections of items.
    public static final Function<? super PreparedAssemblyChartItem, ? extends Product> ITEM_PRODUCT_FUNCTION = new Function<PreparedAssemblyChartItem, Product>() {
        @Override
        public Product apply(PreparedAssemblyChartItem input) {
            return input.getProduct();
        }
    };
    public static final Property<Product> PRODUCT = new Property<>("product");

    // Owning chart; it takes part in equals and hashCode, so items of different charts never
    // compare equal even with identical contents.
    @ManyToOne
    private PreparedAssemblyChart assemblyChart;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Product product;

    // When null, the item applies to every store; see getDepartmentPredicate and isSatisfiedBy.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private StoreSpecificationEntity storeSpecificationEntity;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private ProductSize productSizeSpecification;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amount;

    // No-argument constructor for Hibernate, which fills the fields itself; until then product and
    // amount are null despite their NotNull annotations.
    protected PreparedAssemblyChartItem() {
        product = null;
        amount = null;
    }

    public PreparedAssemblyChartItem(
            @org.jetbrains.annotations.NotNull Product product,
            @Nullable StoreSpecificationEntity storeSpecificationEntity,
            @Nullable ProductSize productSizeSpecification,
            @org.jetbrains.annotations.NotNull BigDecimal amount,
            PreparedAssemblyChart assemblyChart
    ) {
        // Each new item gets a fresh Guid and a sort weight of 0.0.
        super(Guid.next(), 0.0);
        this.assemblyChart = assemblyChart;
        this.product = product;
        this.storeSpecificationEntity = storeSpecificationEntity;
        this.productSizeSpecification = productSizeSpecification;
        // Amounts are fixed at nine decimal places, rounding half up: 1.0000000005 becomes
        // 1.000000001, and 2 becomes 2.000000000.
        this.amount = amount.setScale(9, RoundingMode.HALF_UP);
    }

    @org.jetbrains.annotations.NotNull
    public AssemblyChartItemSpecification getSpecification() {
        final AssemblyChartItemSpecification specification = AssemblyChartItemSpecification
                .of(product, productSizeSpecification, getDepartmentPredicate());
        return specification;
    }

    public PreparedAssemblyChart getAssemblyChart() {
        return assemblyChart;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    @Nullable
    public StoreSpecificationEntity getStoreSpecificationEntity() {
        return storeSpecificationEntity;
    }

    @Nullable
    public ProductSize getProductSizeSpecification() {
        return productSizeSpecification;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    // Stores the value as given; unlike the constructor, it does not rescale to nine decimal
    // places.
    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
        this.amount = amount;
    }

    @org.jetbrains.annotations.NotNull
    public SetPredicate<DepartmentEntity> getDepartmentPredicate() {
        // Without a store specification the predicate is SetPredicate.getAny, so callers always
        // receive a non-null predicate.
        SetPredicate<DepartmentEntity> predicate = storeSpecificationEntity != null
                ? storeSpecificationEntity.getPredicate()
                : SetPredicate.<DepartmentEntity>getAny();
        return predicate;
    }

    public boolean isSatisfiedBy(@Nullable Store store) {
        // A null store yields a null department, which is still handed to the predicate; with no
        // store specification the item matches any store, including null.
        DepartmentEntity dep = store == null ? null : store.getDepartment();
        return storeSpecificationEntity == null
                || storeSpecificationEntity.getPredicate().isSatisfiedBy(dep);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PreparedAssemblyChartItem that = (PreparedAssemblyChartItem) o;
        // Sort weight and amount go through DecimalUtils.areEqual instead of BigDecimal.equals;
        // all other fields use Objects.equals.
        return DecimalUtils.areEqual(getSortWeight(), that.getSortWeight()) &&
                Objects.equals(assemblyChart, that.assemblyChart) &&
                Objects.equals(product, that.product) &&
                Objects.equals(storeSpecificationEntity, that.storeSpecificationEntity) &&
                Objects.equals(productSizeSpecification, that.productSizeSpecification) &&
                DecimalUtils.areEqual(amount, that.amount);
    }

    @Override
    public int hashCode() {
        // Sort weight is left out of the hash; this still agrees with equals, because items that
        // are equal share all the hashed fields.
        return Objects.hash(assemblyChart, product, storeSpecificationEntity, productSizeSpecification, DecimalUtils.hashCode(amount));
    }

    @Override
    protected String toStringOverride() {
        // An amount of 0.5 prints as 0.500000000, then "x", then the product name.
        return super.toStringOverride() + " " + amount + "x" + product.getName();
    }
}
