/*
 * Holds one modifier attached to an order line: a Guid id, a product string and a BigDecimal
 * amount, shaped like AssignationOrderItem but without a nested collection. Fields are marked
 * non-null for Bean Validation and static checks, but nothing here enforces that at runtime.
 */
package resto.front.deliveryExternalAssignation.dto;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class AssignationOrderItemModifier {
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
     * Leaves id, product and amount null, so the getters' non-null contracts hold only after each
     * setter has been called.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected AssignationOrderItemModifier() {
    }

    /**
     * Stores the arguments as given, keeping the caller's references rather than copies.
     */
    public AssignationOrderItemModifier(@org.jetbrains.annotations.NotNull final Guid id,
                                        @org.jetbrains.annotations.NotNull final String product,
                                        @org.jetbrains.annotations.NotNull final BigDecimal amount) {
        this.id = id;
        this.product = product;
        this.amount = amount;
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
}
