/*
 * Holds one delivery order for logistics: its id, address, an optional courier, an optional
 * delivery window, an optional predicted time and a weight. The full constructor and the Date
 * setters pass incoming dates through DateUtils.copyDate, while the getters return the stored
 * fields directly, so any new Date entry point should take the same path.
 */
package resto.front.deliveryLogistics.data;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.utils.DateUtils;

public class LogisticsOrder {
    @NotNull
    private Guid id;
    @NotNull
    private LogisticsAddress address;
    @Nullable
    private Guid courierId;
    /**
     * The interval bounds are set independently; nothing here checks that start precedes end or
     * that both are present.
     */
    @Nullable
    private Date deliveryIntervalStart;
    @Nullable
    private Date deliveryIntervalEnd;
    @Nullable
    private Date predictedTime;

    private double weight;

    public LogisticsOrder() {
    }

    public LogisticsOrder(
            @NotNull Guid id,
            @NotNull LogisticsAddress address,
            @Nullable Guid courierId,
            @Nullable Date deliveryIntervalStart,
            @Nullable Date deliveryIntervalEnd,
            @Nullable Date predictedTime,
            double weight) {
        // The id, address and courierId are stored as the very references the caller passed,
        // unlike the three dates below.
        this.id = id;
        this.address = address;
        this.courierId = courierId;
        this.deliveryIntervalStart = DateUtils.copyDate(deliveryIntervalStart);
        this.deliveryIntervalEnd = DateUtils.copyDate(deliveryIntervalEnd);
        this.predictedTime = DateUtils.copyDate(predictedTime);
        this.weight = weight;
    }

    @NotNull
    public LogisticsAddress getAddress() {
        return address;
    }

    public void setAddress(@NotNull LogisticsAddress address) {
        this.address = address;
    }

    @Nullable
    public Guid getCourierId() {
        return courierId;
    }

    public void setCourierId(@Nullable Guid courierId) {
        this.courierId = courierId;
    }

    @Nullable
    public Date getDeliveryIntervalEnd() {
        return deliveryIntervalEnd;
    }

    public void setDeliveryIntervalEnd(@Nullable Date deliveryIntervalEnd) {
        this.deliveryIntervalEnd = DateUtils.copyDate(deliveryIntervalEnd);
    }

    @Nullable
    public Date getDeliveryIntervalStart() {
        return deliveryIntervalStart;
    }

    public void setDeliveryIntervalStart(@Nullable Date deliveryIntervalStart) {
        this.deliveryIntervalStart = DateUtils.copyDate(deliveryIntervalStart);
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    public void setId(@NotNull Guid id) {
        this.id = id;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Nullable
    public Date getPredictedTime() {
        return predictedTime;
    }

    public void setPredictedTime(@Nullable Date predictedTime) {
        this.predictedTime = DateUtils.copyDate(predictedTime);
    }
}
