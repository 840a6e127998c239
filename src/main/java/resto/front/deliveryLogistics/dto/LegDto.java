/*
 * Ties an order id to a required time and an optional delivery window given by its start and end.
 * Every Date written, from the constructor or a setter, passes through DateUtils.copyDate, while
 * the getters return the stored objects.
 */
package resto.front.deliveryLogistics.dto;

import java.util.Date;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.DateUtils;

@DataClass
public class LegDto {

    /**
     * Leaves orderId and time null, so setOrderId and setTime must run before javax validation
     * passes.
     */
    public LegDto() {}

    /**
     * Takes deliveryIntervalEnd before deliveryIntervalStart. A caller passing Dates by position
     * must put the end first, for example new LegDto(id, t, windowEnd, windowStart).
     */
    public LegDto(@org.jetbrains.annotations.NotNull Guid orderId, @org.jetbrains.annotations.NotNull Date time, @Nullable Date deliveryIntervalEnd, @Nullable Date deliveryIntervalStart) {
        this.orderId = orderId;
        this.time = DateUtils.copyDate(time);
        this.deliveryIntervalEnd = DateUtils.copyDate(deliveryIntervalEnd);
        this.deliveryIntervalStart = DateUtils.copyDate(deliveryIntervalStart);
    }

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid orderId;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date time;

    /**
     * Either window bound may be null on its own, and nothing here checks that the start does not
     * fall after the end.
     */
    @Nullable
    private Date deliveryIntervalEnd;

    @Nullable
    private Date deliveryIntervalStart;


    @org.jetbrains.annotations.NotNull
    public Guid getOrderId() {
        return orderId;
    }

    public void setOrderId(@org.jetbrains.annotations.NotNull Guid orderId) {
        this.orderId = orderId;
    }

    @org.jetbrains.annotations.NotNull
    public Date getTime() {
        return time;
    }

    public void setTime(@org.jetbrains.annotations.NotNull Date time) {
        this.time = DateUtils.copyDate(time);
    }

    @Nullable
    public Date getDeliveryIntervalStart() {
        return deliveryIntervalStart;
    }

    public void setDeliveryIntervalStart(@Nullable Date deliveryIntervalStart) {
        this.deliveryIntervalStart = DateUtils.copyDate(deliveryIntervalStart);
    }

    @Nullable
    public Date getDeliveryIntervalEnd() {
        return deliveryIntervalEnd;
    }

    public void setDeliveryIntervalEnd(@Nullable Date deliveryIntervalEnd) {
        this.deliveryIntervalEnd = DateUtils.copyDate(deliveryIntervalEnd);
    }
}
