/*
 * Identifies a price list entry by department, product, optional product size and optional
 * scheduled document id, and serves as a value key in maps. Equality and hashing cover all four
 * fields, so two keys that differ only in size or schedule are distinct entries.
 */
package resto.chain.menu.dto;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.menu.PriceListItemKey;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class PriceListItemKeyDto {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid departmentId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Guid productId;

    @Nullable
    private final Guid productSizeId;

    @Nullable
    private final Guid scheduledDocumentId;

    @ConstructorWithoutArgs
    protected PriceListItemKeyDto() {
        this.departmentId = null;
        this.productId = null;
        this.productSizeId = null;
        this.scheduledDocumentId = null;
    }

    public PriceListItemKeyDto(@org.jetbrains.annotations.NotNull Guid departmentId, @org.jetbrains.annotations.NotNull Guid productId,
                               @Nullable Guid productSizeId,  @Nullable Guid scheduledDocumentId) {
        this.departmentId = departmentId;
        this.productId = productId;
        this.productSizeId = productSizeId;
        this.scheduledDocumentId = scheduledDocumentId;
    }

    /**
     * Takes ids from the key's department, product and size entities. A missing size becomes null,
     * while the scheduled document id is copied as is.
     */
    public PriceListItemKeyDto(@org.jetbrains.annotations.NotNull PriceListItemKey key) {
        this(
                key.getDepartment().getId(),
                key.getProduct().getId(),
                key.getProductSize() == null ? null : key.getProductSize().getId(),
                key.getScheduledDocumentId());
    }

    @org.jetbrains.annotations.NotNull
    public Guid getDepartmentId() {
        return departmentId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getProductId() {
        return productId;
    }

    @Nullable
    public Guid getProductSizeId() {
        return productSizeId;
    }

    @Nullable
    public Guid getScheduledDocumentId() {
        return scheduledDocumentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass is never equal to a
        // PriceListItemKeyDto, even with the same field values.
        if (o == null || getClass() != o.getClass()) return false;
        PriceListItemKeyDto that = (PriceListItemKeyDto) o;
        // Objects.equals treats two nulls as equal. So (D, P, null, null) matches (D, P, null,
        // null), but (D, P, S, null) does not match (D, P, null, null).
        return Objects.equals(departmentId, that.departmentId) &&
                Objects.equals(productId, that.productId) &&
                Objects.equals(productSizeId, that.productSizeId) &&
                Objects.equals(scheduledDocumentId, that.scheduledDocumentId);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal keys land in the same hash
        // bucket. Null fields are accepted by Objects.hash.
        return Objects.hash(departmentId, productId, productSizeId, scheduledDocumentId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("department", departmentId)
                .add("product", productId)
                .add("productSize", productSizeId)
                .add("scheduledDocument", scheduledDocumentId)
                .toString();
    }
}
