/*
 * Carries one modifier on an order item: its product, quantity, unit price, total sum, optional
 * size and modifier group, and deletion flags. It is a plain mutable holder. The full constructor
 * fills every field except the deletion method. The no-argument constructor leaves all fields at
 * Java defaults, so values must then arrive through the setters. Getters return the stored
 * references directly, and nothing here checks the nullability annotations at run time.
 */
package resto.frontDelivery.dto.order;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.frontDelivery.dto.product.ProductDto;
import resto.frontDelivery.dto.product.ProductGroupDto;
import resto.frontDelivery.dto.product.ProductSizeDto;

@DataClass
public class DeliveryOrderItemModifierDto {
    @NotNull @org.jetbrains.annotations.NotNull private Guid id;
    @NotNull @org.jetbrains.annotations.NotNull private BigDecimal amount;
    @Nullable ProductSizeDto size;
    @NotNull @org.jetbrains.annotations.NotNull private BigDecimal price;
    private boolean pricePredefined;
    /**
     * Stored exactly as given: nothing in this class derives it from amount and price. For
     * example, with price 3 and sum 6, calling setAmount(4) still leaves sum at 6, so callers
     * changing either value must update sum themselves.
     */
    @NotNull @org.jetbrains.annotations.NotNull private BigDecimal sum;
    @DefaultNull @Nullable private ProductGroupDto modifierGroup;
    /**
     * Deletion is only a flag: a deleted modifier keeps its product, price and sum. How it was
     * deleted is held separately in deletionMethod.
     */
    private boolean deleted;
    private DeletionMethodDto deletionMethod;
    @NotNull @org.jetbrains.annotations.NotNull private ProductDto product;
    private boolean common;

    /**
     * Assigns every field except deletionMethod, which stays null until setDeletionMethod is
     * called. The parameters put deleted before modifierGroup, unlike the field order, so
     * positional callers must follow this signature.
     */
    public DeliveryOrderItemModifierDto(
            @org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull BigDecimal amount,
            @Nullable ProductSizeDto size, @org.jetbrains.annotations.NotNull BigDecimal price,
            boolean pricePredefined, @org.jetbrains.annotations.NotNull BigDecimal sum, boolean deleted,
            @Nullable ProductGroupDto modifierGroup, @org.jetbrains.annotations.NotNull ProductDto product,
            boolean common) {
        this.id = id;
        this.amount = amount;
        this.size = size;
        this.price = price;
        this.pricePredefined = pricePredefined;
        this.sum = sum;
        this.deleted = deleted;
        this.modifierGroup = modifierGroup;
        this.common = common;
        this.product = product;
    }

    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs(publicInSharp = true)
    public DeliveryOrderItemModifierDto() {}

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    public void setId(@org.jetbrains.annotations.NotNull Guid id) {
        this.id = id;
    }

    /**
     * Can return null, because neither constructor assigns this field.
     */
    public DeletionMethodDto getDeletionMethod() {
        return deletionMethod;
    }

    public void setDeletionMethod(DeletionMethodDto deletionMethod) {
        this.deletionMethod = deletionMethod;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
        this.amount = amount;
    }

    @Nullable
    public ProductSizeDto getSize() {
        return size;
    }

    public void setSize(@Nullable ProductSizeDto size) {
        this.size = size;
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

    @Nullable
    public ProductGroupDto getModifierGroup() {
        return modifierGroup;
    }

    public void setModifierGroup(@Nullable ProductGroupDto modifierGroup) {
        this.modifierGroup = modifierGroup;
    }

    @org.jetbrains.annotations.NotNull
    public ProductDto getProduct() {
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull ProductDto product) {
        this.product = product;
    }

    public boolean isCommon() {
        return common;
    }

    public void setCommon(boolean common) {
        this.common = common;
    }
}
