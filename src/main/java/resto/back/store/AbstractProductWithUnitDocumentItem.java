/*
 * Adds to a document line an optional measure unit and an optional container reference held by id,
 * resolved through the item's product on demand. Both null and Guid.EMPTY mean no container.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.production.ProductContainerKey;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;

@DataClass
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractProductWithUnitDocumentItem extends AbstractProductDocumentItem implements ProductWithUnitDocumentItem {

    /**
     * Null when no unit is given; nothing here checks that it belongs to the product.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private MeasureUnit amountUnit;

    /**
     * Only the id is stored; getContainer looks the container up on each call.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @Nullable
    private Guid containerId;

    protected AbstractProductWithUnitDocumentItem() {
    }

    protected AbstractProductWithUnitDocumentItem(int num, @NotNull Product product, @NotNull BigDecimal amount, @Nullable MeasureUnit amountUnit, @Nullable Guid containerId) {
        super(num, product, amount);
        if (product == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'product' of resto/back/store/AbstractProductWithUnitDocumentItem.<init> must not be null");
        }
        if (amount == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'amount' of resto/back/store/AbstractProductWithUnitDocumentItem.<init> must not be null");
        }
        this.amountUnit = amountUnit;
        this.containerId = containerId;
    }

    @Override
    @Nullable
    public MeasureUnit getAmountUnit() {
        return amountUnit;
    }

    @Override
    public void setAmountUnit(@Nullable MeasureUnit unit) {
        this.amountUnit = unit;
    }

    @Nullable
    public Guid getContainerId() {
        return containerId;
    }

    public void setContainerId(@Nullable Guid containerId) {
        this.containerId = containerId;
    }

    @Nullable
    public Container getContainer() {
        // Returns null for a null or empty id without consulting the product; otherwise the
        // product resolves the id.
        return containerId == null || Guid.EMPTY.equals(containerId) ? null : getProduct().getContainerById(containerId);
    }

    @NotNull
    public ProductContainerKey getProductContainerKey() {
        // Maps Guid.EMPTY to null, so an item with no container and one with an empty id produce
        // the same key.
        return new ProductContainerKey(getProduct(), Guid.EMPTY.equals(getContainerId()) ? null : getContainerId());
    }

}
