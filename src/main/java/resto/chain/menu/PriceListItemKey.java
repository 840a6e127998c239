/*
 * A value key that identifies a price-list item by department, product, optional size and optional
 * scheduled document id. equals and hashCode use all four fields, so an unscheduled key (null id)
 * never matches a scheduled one. getPartialKey replaces the schedule part with the shared
 * ID_ANY_SCHEDULE marker, so items that differ only in their schedule get equal partial keys.
 */
package resto.chain.menu;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductAwareKey;
import resto.back.store.ProductSize;
import resto.back.store.ProductSizeKey;
import resto.back.store.WithProductSize;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.ConverterProperties;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PriceListItemKey implements ProductAwareKey, WithProductSize {
    /**
     * A fixed named Guid that stands for "any schedule" in partial keys; it differs from null, so
     * a partial key never equals a full unscheduled key.
     */
    public static final Guid ID_ANY_SCHEDULE = Guid.named("PriceListItemKey.ID_ANY_SCHEDULE");

    @NotNull
    @ConverterProperties(createSetter = false)
    @org.jetbrains.annotations.NotNull
    private final DepartmentEntity department;
    @NotNull
    @ConverterProperties(createSetter = false)
    @org.jetbrains.annotations.NotNull
    private final Product product;
    @Nullable
    @ConverterProperties(createSetter = false)
    private final ProductSize productSize;
    @Nullable
    @ConverterProperties(createSetter = false)
    private final Guid scheduledDocumentId;

    /**
     * Leaves every field null so the converter framework can build an instance; the not-null
     * getters return null until such an instance is filled in.
     */
    @ConstructorWithoutArgs
    public PriceListItemKey() {
        this.department = null;
        this.product = null;
        productSize = null;
        scheduledDocumentId = null;
    }

    /**
     * Takes product before department, the opposite of the main constructor's order, and always
     * builds an unscheduled key with no size.
     */
    @Deprecated
    public PriceListItemKey(@org.jetbrains.annotations.NotNull Product product, @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        this(department, product, null, null);
    }

    public PriceListItemKey(
            @org.jetbrains.annotations.NotNull DepartmentEntity department,
            @org.jetbrains.annotations.NotNull Product product,
            @Nullable ProductSize productSize,
            @Nullable Guid scheduledDocumentId
    ) {
        this.product = product;
        this.productSize = productSize;
        this.department = department;
        this.scheduledDocumentId = scheduledDocumentId;
    }

    /**
     * Keeps department, product and size and swaps the schedule id for ID_ANY_SCHEDULE; for
     * example, keys for documents A and B with the same product give equal partial keys.
     */
    public PriceListItemKey getPartialKey() {
        return new PriceListItemKey(department, product, productSize, ID_ANY_SCHEDULE);
    }

    @org.jetbrains.annotations.NotNull
    public ProductSizeKey getProductSizeKey() {
        return ProductSizeKey.of(product, productSize);
    }

    @org.jetbrains.annotations.NotNull
    public DepartmentEntity getDepartment() {
        return department;
    }

    @org.jetbrains.annotations.NotNull
    @Override
    public Product getProduct() {
        return product;
    }

    @Nullable
    @Override
    public ProductSize getProductSize() {
        return productSize;
    }

    @Nullable
    public Guid getScheduledDocumentId() {
        return scheduledDocumentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so an instance of a subclass is never equal to a PriceListItemKey.
        if (o == null || getClass() != o.getClass()) return false;
        PriceListItemKey that = (PriceListItemKey) o;
        return Objects.equals(department, that.department) &&
                Objects.equals(product, that.product) &&
                Objects.equals(productSize, that.productSize) &&
                Objects.equals(scheduledDocumentId, that.scheduledDocumentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(department, product, productSize, scheduledDocumentId);
    }

    @Override
    public String toString() {
        // Prints the size's short name and, as its last part, only whether a schedule id is
        // present (true or false), not the id itself.
        return String.format(
                "[%s (%s), %s, %s]",
                product,
                productSize == null ? null : productSize.getShortName().getValue(),
                department.getName(),
                scheduledDocumentId != null
        );
    }
}
