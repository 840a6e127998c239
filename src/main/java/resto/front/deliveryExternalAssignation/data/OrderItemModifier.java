/*
 * Holds one modifier attached to an OrderItem, with the same id, product and amount shape as the
 * item but no nested modifiers, so the item tree is two levels deep.
 */
package resto.front.deliveryExternalAssignation.data;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.db.Guid;

public class OrderItemModifier {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String product;
    /**
     * Copied from the DTO as the same BigDecimal reference, with no scaling.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amount;

    /**
     * Leaves id, product and amount null; convertModifier sets all three right after construction.
     */
    public OrderItemModifier() { }

    public OrderItemModifier(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String product, @org.jetbrains.annotations.NotNull BigDecimal amount) {
        this.id = id;
        this.product = product;
        this.amount = amount;
    }

    public @org.jetbrains.annotations.NotNull Guid getId() {
        return id;
    }

    public void setId(@org.jetbrains.annotations.NotNull Guid id) {
        this.id = id;
    }

    public @org.jetbrains.annotations.NotNull String getProduct() {
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull String product) {
        this.product = product;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(@org.jetbrains.annotations.NotNull BigDecimal amount) {
        this.amount = amount;
    }
}
