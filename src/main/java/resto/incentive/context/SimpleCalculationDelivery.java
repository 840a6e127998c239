/*
 * Mutable holder implementing CalculationDelivery: the constructor sets every field, and each
 * getter returns its field as stored.
 */
package resto.incentive.context;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.front.delivery.DeliveryStatus;

/**
 * Данные для рассчета мотивации
 * о заказе на доставку
 */
public class SimpleCalculationDelivery implements CalculationDelivery {

    @Nullable
    private Guid orderId;

    @Nullable
    private Guid courierId;

    @Nullable
    private Guid deliveryOperatorId;

    @NotNull
    private DeliveryStatus status;

    @Nullable
    private Date actualTime;

    /**
     * By the annotations, every argument except status may be null.
     */
    public SimpleCalculationDelivery(@Nullable Guid orderId,
                                     @Nullable Guid courierId,
                                     @Nullable Guid deliveryOperatorId,
                                     @NotNull DeliveryStatus status,
                                     @Nullable Date actualTime) {
        this.orderId = orderId;
        this.courierId = courierId;
        this.deliveryOperatorId = deliveryOperatorId;
        this.status = status;
        this.actualTime = actualTime;
    }

    @Nullable
    @Override
    public Guid getOrderId() {
        return orderId;
    }

    /**
     * Changing the order id after a CalculationContext has indexed this delivery does not re-key
     * it there, so getOrderDelivery still finds it only under the old id.
     */
    public void setOrderId(@Nullable Guid orderId) {
        this.orderId = orderId;
    }

    @Nullable
    @Override
    public Guid getCourierId() {
        return courierId;
    }

    public void setCourierId(@Nullable Guid courierId) {
        this.courierId = courierId;
    }

    @Nullable
    @Override
    public Guid getDeliveryOperatorId() {
        return deliveryOperatorId;
    }

    public void setDeliveryOperatorId(@Nullable Guid deliveryOperatorId) {
        this.deliveryOperatorId = deliveryOperatorId;
    }

    @NotNull
    @Override
    public DeliveryStatus getStatus() {
        return status;
    }

    /**
     * The not-null status is a contract on callers; the setter stores whatever it is given.
     */
    public void setStatus(@NotNull DeliveryStatus status) {
        this.status = status;
    }

    @Nullable
    @Override
    public Date getActualTime() {
        return actualTime;
    }

    public void setActualTime(@Nullable Date actualTime) {
        this.actualTime = actualTime;
    }

}
