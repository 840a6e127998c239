/*
 * Holds one modifier applied to a delivery order item as an embeddable value: the modifier product
 * with its optional size and group, its amount, price and sum, a flag marking the price as
 * predefined, and flags for deletion and for a common modifier. The class only stores and returns
 * these values and computes nothing, so sum is kept exactly as given and is never derived from
 * amount and price here. The public constructor sets the required fields, and the optional ones
 * (size, group, deletion data, common) are filled afterwards through setters. Stored rows are
 * indexed by the deliveryOrderItemId column.
 */
package resto.delivery.order;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.ProductGroup;
import resto.back.store.ProductSize;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;

/**
 * Модификатор позиции заказа доставки.
 */
@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = "deliveryOrderItemId"))
public class DeliveryOrderItemModifier {

    /**
     * Identity of the modifier within its item, stored through the custom GuidType rather than a
     * plain column mapping.
     */
    @NotNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @org.jetbrains.annotations.NotNull
    private Guid id;

    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amount;

    /**
     * Optional size of the modifier product, null when the product is unsized. The field has
     * package access rather than private, so classes in this package can read or replace it
     * without going through the setter.
     */
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable ProductSize size;

    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal price;

    /**
     * Set only by the constructor and setPricePredefined; nothing in this class changes price or
     * sum based on it.
     */
    @DefaultBool(false)
    @Column
    private boolean pricePredefined;

    @Column
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal sum;

    /**
     * Group the modifier belongs to. Unlike product it has no not-null constraint, and the
     * constructor leaves it null.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ProductGroup modifierGroup;

    @NotNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @org.jetbrains.annotations.NotNull
    private Product product;

    /**
     * Soft-deletion flag. setDeleted and setDeletionMethod are independent, so callers keep
     * deleted and deletionMethod consistent themselves.
     */
    @Column
    private boolean deleted;

    /**
     * Причина удаления.
     *
     * @see #deleted
     */
    @Embedded
    @DefaultNull
    private DeletionMethod deletionMethod;

    /**
     * Общий ли модификатор.
     */
    @DefaultBool(true)
    @Column
    private boolean common;



    /**
     * Конструктор без аргументов для слоя хранения.
     */
    @ConstructorWithoutArgs
    protected DeliveryOrderItemModifier() {
        // Every required field stays null here, so an instance built this way breaks the getters'
        // not-null contracts until loading populates its fields.
        id = null;
        amount = null;
        price = null;
        sum = null;
        product = null;
    }



    /**
     * Sets the six required values. size, modifierGroup and deletionMethod stay null, and deleted
     * and common stay false, even though common is declared with a default of true for storage.
     */
    public DeliveryOrderItemModifier(@org.jetbrains.annotations.NotNull Guid id,
                                     @org.jetbrains.annotations.NotNull BigDecimal amount,
                                     @org.jetbrains.annotations.NotNull BigDecimal price,
                                     boolean pricePredefined,
                                     @org.jetbrains.annotations.NotNull BigDecimal sum,
                                     @org.jetbrains.annotations.NotNull Product product) {
        this.id = id;
        this.amount = amount;
        this.price = price;
        this.pricePredefined = pricePredefined;
        this.sum = sum;
        this.product = product;
    }


    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    /**
     * Setters only assign. The not-null annotations are contracts for tools and bean validation,
     * and no null check runs at this point.
     */
    public void setId(@org.jetbrains.annotations.NotNull Guid id) {
        this.id = id;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    public @Nullable ProductSize getSize() {
        return size;
    }

    public void setSize(@Nullable ProductSize size) {
        this.size = size;
    }

    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
        this.amount = amount;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(@org.jetbrains.annotations.NotNull BigDecimal price) {
        this.price = price;
    }

    public boolean isPricePredefined() {
        return pricePredefined;
    }

    public void setPricePredefined(boolean pricePredefined) {
        this.pricePredefined = pricePredefined;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum() {
        return sum;
    }

    public void setSum(@org.jetbrains.annotations.NotNull BigDecimal sum) {
        this.sum = sum;
    }

    public ProductGroup getModifierGroup() {
        return modifierGroup;
    }

    public void setModifierGroup(ProductGroup modifierGroup) {
        this.modifierGroup = modifierGroup;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull Product product) {
        this.product = product;
    }

    public DeletionMethod getDeletionMethod() {
        return deletionMethod;
    }

    public void setDeletionMethod(DeletionMethod deletionMethod) {
        this.deletionMethod = deletionMethod;
    }

    public boolean isCommon() {
        return common;
    }

    public void setCommon(boolean common) {
        this.common = common;
    }
}
