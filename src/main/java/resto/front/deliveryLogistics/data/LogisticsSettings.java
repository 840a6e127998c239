/*
 * Bundles the logistics settings: a maximum courier weight, an optional storage address, an
 * optional per-order unloading time, an integer exceedingStrategy, an optional clientId and a flag
 * for using predicted times. It is a plain holder whose constructor and setters store each value
 * as passed, with no validation and no defaults beyond Java's own.
 */
package resto.front.deliveryLogistics.data;

import java.time.Duration;

import org.jetbrains.annotations.Nullable;

public class LogisticsSettings {
    /**
     * There is no range check, so zero or negative values are stored unchanged.
     */
    private double maxCourierWeight;

    @Nullable
    private LogisticsAddress storageAddress;

    /**
     * A null Duration is accepted and returned as is, so callers must handle its absence.
     */
    @Nullable
    private Duration orderUnloadingTime;

    /**
     * This is kept as a raw int; the class defines no named set of values and accepts any integer.
     */
    private int exceedingStrategy;

    @Nullable
    private String clientId;

    private boolean usePredictedTime;

    /**
     * All fields start at their Java defaults: 0.0 weight, null references, 0 strategy and false
     * for usePredictedTime.
     */
    public LogisticsSettings() {
    }

    public LogisticsSettings(
            double maxCourierWeight,
            @Nullable LogisticsAddress storageAddress,
            @Nullable Duration orderUnloadingTime,
            int exceedingStrategy,
            @Nullable String clientId,
            boolean usePredictedTime) {
        this.maxCourierWeight = maxCourierWeight;
        this.storageAddress = storageAddress;
        this.orderUnloadingTime = orderUnloadingTime;
        this.exceedingStrategy = exceedingStrategy;
        this.clientId = clientId;
        this.usePredictedTime = usePredictedTime;
    }

    public double getMaxCourierWeight() {
        return maxCourierWeight;
    }

    public void setMaxCourierWeight(double maxCourierWeight) {
        this.maxCourierWeight = maxCourierWeight;
    }

    @Nullable
    public Duration getOrderUnloadingTime() {
        return orderUnloadingTime;
    }

    public void setOrderUnloadingTime(@Nullable Duration orderUnloadingTime) {
        this.orderUnloadingTime = orderUnloadingTime;
    }

    @Nullable
    public LogisticsAddress getStorageAddress() {
        return storageAddress;
    }

    public void setStorageAddress(@Nullable LogisticsAddress storageAddress) {
        this.storageAddress = storageAddress;
    }

    public int getExceedingStrategy() {
        return exceedingStrategy;
    }

    public void setExceedingStrategy(int exceedingStrategy) {
        this.exceedingStrategy = exceedingStrategy;
    }

    @Nullable
    public String getClientId() {
        return clientId;
    }

    public void setClientId(@Nullable String clientId) {
        this.clientId = clientId;
    }

    public boolean isUsePredictedTime() {
        return usePredictedTime;
    }

    public void setUsePredictedTime(boolean usePredictedTime) {
        this.usePredictedTime = usePredictedTime;
    }
}
