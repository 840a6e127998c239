/*
 * Settings of the average replenishment algorithm: the period whose consumption is averaged,
 * whether banquet orders count, and for how many days (delivery plus stock) the order should last.
 */
package resto.back.store.reorder.algorithms;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Has no setters: the values come only from the full constructor, or stay at Java defaults (null
 * dates, false, zero days) when the no-argument constructor is used.
 */
@DataClass
public class AverageAlgorithmParameters {

    @NotNull
    private Date calculationPeriodFrom;
    @NotNull
    private Date calculationPeriodTo;
    private boolean includeBanquetOrders;
    private int deliveryDays;
    /**
     * Neither day count is checked here, so zero or negative values are kept as given.
     */
    private int estimatedDays;

    @ConstructorWithoutArgs
    protected AverageAlgorithmParameters() {
    }

    public AverageAlgorithmParameters(@NotNull Date calculationPeriodFrom, @NotNull Date calculationPeriodTo,
                                      boolean includeBanquetOrders, int deliveryDays, int estimatedDays) {
        // The Date objects are stored as given, not copied, so a caller that later changes one of
        // them changes these parameters as well.
        this.calculationPeriodFrom = calculationPeriodFrom;
        this.calculationPeriodTo = calculationPeriodTo;
        this.includeBanquetOrders = includeBanquetOrders;
        this.deliveryDays = deliveryDays;
        this.estimatedDays = estimatedDays;
    }

    @NotNull
    public Date getCalculationPeriodFrom() {
        // Returns the stored Date itself, so changing the returned object changes the period held
        // here.
        return calculationPeriodFrom;
    }

    @NotNull
    public Date getCalculationPeriodTo() {
        return calculationPeriodTo;
    }

    public boolean isIncludeBanquetOrders() {
        return includeBanquetOrders;
    }

    public int getDeliveryDays() {
        return deliveryDays;
    }

    public int getEstimatedDays() {
        return estimatedDays;
    }
}
