/*
 * Holds one order line for an assignation request: a Guid id, a product string, a BigDecimal
 * amount and a collection of modifier lines. Each field is marked non-null both for Bean
 * Validation and for static nullness checks, but nothing here enforces it at runtime. An instance
 * is built either through the full constructor or through the protected no-argument one followed
 * by the setters.
 */
package resto.front.deliveryExternalAssignation.dto;

import java.math.BigDecimal;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class AssignationOrderItem {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String product;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amount;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<AssignationOrderItemModifier> modifiers;

    /**
     * Leaves every field null, so an object made this way breaks the non-null contracts of the
     * getters until all four setters have been called.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected AssignationOrderItem() {
    }

    public AssignationOrderItem(@org.jetbrains.annotations.NotNull final Guid id,
                                @org.jetbrains.annotations.NotNull final String product,
                                @org.jetbrains.annotations.NotNull final BigDecimal amount,
                                @org.jetbrains.annotations.NotNull final Collection<AssignationOrderItemModifier> modifiers) {
        this.id = id;
        this.product = product;
        this.amount = amount;
        this.modifiers = modifiers;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getId() {
        return id;
    }

    public void setId(@org.jetbrains.annotations.NotNull final Guid id) {
        this.id = id;
    }

    @org.jetbrains.annotations.NotNull
    public String getProduct() {
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull final String product) {
        this.product = product;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@org.jetbrains.annotations.NotNull final BigDecimal amount) {
        this.amount = amount;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<AssignationOrderItemModifier> getModifiers() {
        return modifiers;
    }

    public void setModifiers(@org.jetbrains.annotations.NotNull final Collection<AssignationOrderItemModifier> modifiers) {
        this.modifiers = modifiers;
    }
}
