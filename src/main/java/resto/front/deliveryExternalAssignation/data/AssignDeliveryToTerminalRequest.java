/*
 * Holds the inputs for choosing a terminal for one delivery as a plain mutable bean. It is built
 * either in one step through the full constructor or, as DeliveryExternalAssignationConverter
 * does, through the no-argument constructor followed by setters. Not-null fields are only
 * annotated; no code in this class checks them.
 */
package resto.front.deliveryExternalAssignation.data;

import java.math.BigDecimal;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;

public class AssignDeliveryToTerminalRequest {
    /**
     * The accessors for this field are isCourierDelivery and setCourierDelivery, so the property
     * seen through them has no is prefix.
     */
    private boolean isCourierDelivery;
    @DefaultNull
    public @Nullable Address deliveryAddress;
    /**
     * Kept as a string; no format is parsed or checked in this class.
     */
    public @NotNull @org.jetbrains.annotations.NotNull String deliveryDate;
    /**
     * The collection reference passed in is stored, not copied, so later changes to the caller's
     * collection show through getOrderItems.
     */
    public @NotNull @org.jetbrains.annotations.NotNull Collection<OrderItem> orderItems;
    public @NotNull @org.jetbrains.annotations.NotNull BigDecimal deliverySum;
    private @NotNull @org.jetbrains.annotations.NotNull BigDecimal discountSum;
    private boolean forVerifying;
    @DefaultNull
    private @Nullable Guid selectedDeliveryTerminalId;

    /**
     * Leaves the four not-null reference fields null, so an instance from this constructor needs
     * setDeliveryDate, setOrderItems, setDeliverySum and setDiscountSum before use; convertRequest
     * calls all four. The booleans start false and the nullable fields start null.
     */
    @ConstructorWithoutArgs
    public AssignDeliveryToTerminalRequest() {
        deliveryDate = null;
        orderItems = null;
        deliverySum = null;
        discountSum = null;
    }

    /**
     * Stores every argument as given, with no null checks and no copies.
     */
    public AssignDeliveryToTerminalRequest(boolean isCourierDelivery, @Nullable Address deliveryAddress, @org.jetbrains.annotations.NotNull String deliveryDate, @org.jetbrains.annotations.NotNull Collection<OrderItem> orderItems, @org.jetbrains.annotations.NotNull BigDecimal deliverySum, @org.jetbrains.annotations.NotNull BigDecimal discountSum, boolean forVerifying, @Nullable Guid selectedDeliveryTerminalId) {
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

    public void setCourierDelivery(boolean courierDelivery) {
        isCourierDelivery = courierDelivery;
    }

    public @Nullable Address getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(@Nullable Address deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public @org.jetbrains.annotations.NotNull String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(@org.jetbrains.annotations.NotNull String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public @org.jetbrains.annotations.NotNull Collection<OrderItem> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(@org.jetbrains.annotations.NotNull Collection<OrderItem> orderItems) {
        this.orderItems = orderItems;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getDeliverySum() {
        return deliverySum;
    }

    public void setDeliverySum(@org.jetbrains.annotations.NotNull BigDecimal deliverySum) {
        this.deliverySum = deliverySum;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getDiscountSum() {
        return discountSum;
    }

    public void setDiscountSum(@org.jetbrains.annotations.NotNull BigDecimal discountSum) {
        this.discountSum = discountSum;
    }

    public boolean isForVerifying() {
        return forVerifying;
    }

    public void setForVerifying(boolean forVerifying) {
        this.forVerifying = forVerifying;
    }

    @Nullable
    public Guid getSelectedDeliveryTerminalId() {
        return selectedDeliveryTerminalId;
    }

    public void setSelectedDeliveryTerminalId(@Nullable Guid selectedDeliveryTerminalId) {
        this.selectedDeliveryTerminalId = selectedDeliveryTerminalId;
    }
}
