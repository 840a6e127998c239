/*
 * Carries the data for one assignation request: whether delivery is by courier, an optional
 * address, a delivery date kept as a String, the order lines with their modifiers, the delivery
 * and discount sums, a verification flag and an optional terminal id. Non-null fields are marked
 * for Bean Validation and for static checks, while the address and terminal id may be absent. Four
 * fields are public and can be read or written directly, bypassing the setters, which only assign.
 */
package resto.front.deliveryExternalAssignation.dto;

import java.math.BigDecimal;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;

@DataClass
public class AssignationRequest {
    /**
     * Exposed as the bean property courierDelivery through isCourierDelivery and
     * setCourierDelivery, and false when the no-argument constructor is used.
     */
    private boolean isCourierDelivery;

    @DefaultNull
    @Nullable
    public AssignationAddress deliveryAddress;

    @NotNull
    @org.jetbrains.annotations.NotNull
    public String deliveryDate;

    @NotNull
    @org.jetbrains.annotations.NotNull
    public Collection<AssignationOrderItem> orderItems;

    @NotNull
    @org.jetbrains.annotations.NotNull
    public BigDecimal deliverySum;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal discountSum;

    private boolean forVerifying;

    @DefaultNull
    @Nullable
    private Guid selectedDeliveryTerminalId;

    /**
     * Leaves both booleans false and every reference null, including deliveryDate, orderItems,
     * deliverySum and discountSum, which the getters declare non-null, so those four must be set
     * before use.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected AssignationRequest() {
    }

    /**
     * Takes the two booleans as the first and seventh arguments, and because both are plain
     * boolean, passing them in the wrong slots still compiles, so match them by position.
     */
    public AssignationRequest(final boolean isCourierDelivery,
                              @Nullable final AssignationAddress deliveryAddress,
                              @org.jetbrains.annotations.NotNull final String deliveryDate,
                              @org.jetbrains.annotations.NotNull final Collection<AssignationOrderItem> orderItems,
                              @org.jetbrains.annotations.NotNull final BigDecimal deliverySum,
                              @org.jetbrains.annotations.NotNull final BigDecimal discountSum,
                              final boolean forVerifying,
                              @Nullable final Guid selectedDeliveryTerminalId) {
        this.isCourierDelivery = isCourierDelivery;
        this.deliveryAddress = deliveryAddress;
        this.deliveryDate = deliveryDate;
        this.orderItems = orderItems;
        this.deliverySum = deliverySum;
        this.discountSum = discountSum;
        this.forVerifying = forVerifying;
        this.selectedDeliveryTerminalId = selectedDeliveryTerminalId;
    }

    public boolean isCourierDelivery() {
        return isCourierDelivery;
    }

    public void setCourierDelivery(final boolean courierDelivery) {
        isCourierDelivery = courierDelivery;
    }

    public @Nullable AssignationAddress getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(@Nullable final AssignationAddress deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    @org.jetbrains.annotations.NotNull
    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(@org.jetbrains.annotations.NotNull final String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<AssignationOrderItem> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(@org.jetbrains.annotations.NotNull final Collection<AssignationOrderItem> orderItems) {
        this.orderItems = orderItems;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDeliverySum() {
        return deliverySum;
    }

    public void setDeliverySum(@org.jetbrains.annotations.NotNull final BigDecimal deliverySum) {
        this.deliverySum = deliverySum;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getDiscountSum() {
        return discountSum;
    }

    public void setDiscountSum(@org.jetbrains.annotations.NotNull final BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    public boolean isForVerifying() {
        return forVerifying;
    }

    public void setForVerifying(final boolean forVerifying) {
        this.forVerifying = forVerifying;
    }

    /**
     * Returns null when no terminal was given, or when the no-argument constructor was used and
     * the setter was never called.
     */
    @Nullable
    public Guid getSelectedDeliveryTerminalId() {
        return selectedDeliveryTerminalId;
    }

    public void setSelectedDeliveryTerminalId(@Nullable final Guid selectedDeliveryTerminalId) {
        this.selectedDeliveryTerminalId = selectedDeliveryTerminalId;
    }
}
