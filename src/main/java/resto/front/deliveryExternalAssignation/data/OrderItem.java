/*
 * Holds one ordered product for the terminal assignation request, with its modifiers as a nested
 * collection. The converter fills it through the no-argument constructor and setters, while the
 * full constructor sets everything at once.
 */
package resto.front.deliveryExternalAssignation.data;

import java.math.BigDecimal;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import resto.db.Guid;

public class OrderItem {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid id;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String product;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal amount;
    /**
     * Stored as the given reference; convertOrderItem always supplies a new list, empty when the
     * DTO item has no modifiers.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Collection<OrderItemModifier> modifiers;

    /**
     * Leaves every field null until the setters run, although each is marked not-null.
     */
    public OrderItem() {
    }

    public OrderItem(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String product, @org.jetbrains.annotations.NotNull BigDecimal amount, @org.jetbrains.annotations.NotNull Collection<OrderItemModifier> modifiers) {
        this.id = id;
        this.product = product;
        this.amount = amount;
        this.modifiers = modifiers;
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

    public @org.jetbrains.annotations.NotNull Collection<OrderItemModifier> getModifiers() {
        return modifiers;
    }

    public void setModifiers(@org.jetbrains.annotations.NotNull Collection<OrderItemModifier> modifiers) {
        this.modifiers = modifiers;
    }
}
