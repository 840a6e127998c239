/*
 * One line of the consolidated delivery report: the figures of one operating day, or of the whole
 * period when date is null (the total line). Money figures are sums after discount; percentages
 * are 0..100.
 */
package resto.delivery.report.consolidated;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

/**
 * A mutable holder. The builder fills it through the setters, and with XmlAccessType.NONE only the
 * annotated fields are bound. Counts use the amount adapter; revenue, average, writeoff sum and
 * percentage use the money adapter.
 */
@DataClass
@XmlAccessorType(XmlAccessType.NONE)
public class DeliveryConsolidatedReportRow {

    /** Operating day; null on the total line. */
    @XmlElement
    @XmlJavaTypeAdapter(DateUtils.DateXmlAdapter.class)
    @Nullable
    private Date date;

    /** Delivery orders that were not cancelled. */
    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalAmountXmlAdapter.class)
    @NotNull
    private BigDecimal orderCount = BigDecimal.ZERO;

    /**
     * The part of orderCount whose service type is courier.
     */
    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalAmountXmlAdapter.class)
    @NotNull
    private BigDecimal courierOrderCount = BigDecimal.ZERO;

    /**
     * The part of orderCount whose service type is pickup.
     */
    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalAmountXmlAdapter.class)
    @NotNull
    private BigDecimal pickupOrderCount = BigDecimal.ZERO;

    /**
     * Orders with a cancel cause. They are kept out of orderCount and revenue, so they do not
     * lower the average check.
     */
    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalAmountXmlAdapter.class)
    @NotNull
    private BigDecimal cancelledOrderCount = BigDecimal.ZERO;

    /** Sum of the orders that were not cancelled. */
    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal revenue = BigDecimal.ZERO;

    /** revenue / orderCount. */
    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal averageCheck = BigDecimal.ZERO;

    /** Sum written off to the chosen writeoff accounts. */
    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal writeoffSum = BigDecimal.ZERO;

    /** writeoffSum as percent of revenue. */
    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal writeoffPercent = BigDecimal.ZERO;

    /**
     * Leaves date null, the same shape as the total line, with every figure at zero from the field
     * initializers.
     */
    @ConstructorWithoutArgs
    protected DeliveryConsolidatedReportRow() {
    }

    /**
     * The date is stored through DateUtils.copyDate. Null is allowed and marks the total line.
     */
    public DeliveryConsolidatedReportRow(@Nullable Date date) {
        this.date = DateUtils.copyDate(date);
    }

    /**
     * The stored date is also returned through DateUtils.copyDate.
     */
    @Nullable
    public Date getDate() {
        return DateUtils.copyDate(date);
    }

    @NotNull
    public BigDecimal getOrderCount() {
        return orderCount;
    }

    /**
     * Setters do no checks. The builder accumulates by calling getX().add(n) and then setX,
     * because BigDecimal.add returns a new value and leaves the old one unchanged.
     */
    public void setOrderCount(@NotNull BigDecimal orderCount) {
        this.orderCount = orderCount;
    }

    @NotNull
    public BigDecimal getCourierOrderCount() {
        return courierOrderCount;
    }

    public void setCourierOrderCount(@NotNull BigDecimal courierOrderCount) {
        this.courierOrderCount = courierOrderCount;
    }

    @NotNull
    public BigDecimal getPickupOrderCount() {
        return pickupOrderCount;
    }

    public void setPickupOrderCount(@NotNull BigDecimal pickupOrderCount) {
        this.pickupOrderCount = pickupOrderCount;
    }

    @NotNull
    public BigDecimal getCancelledOrderCount() {
        return cancelledOrderCount;
    }

    public void setCancelledOrderCount(@NotNull BigDecimal cancelledOrderCount) {
        this.cancelledOrderCount = cancelledOrderCount;
    }

    @NotNull
    public BigDecimal getRevenue() {
        return revenue;
    }

    public void setRevenue(@NotNull BigDecimal revenue) {
        this.revenue = revenue;
    }

    @NotNull
    public BigDecimal getAverageCheck() {
        return averageCheck;
    }

    /**
     * Set only by the builder's complete step, from revenue and orderCount, after all figures are
     * summed. Setting revenue or orderCount later does not update it.
     */
    public void setAverageCheck(@NotNull BigDecimal averageCheck) {
        this.averageCheck = averageCheck;
    }

    @NotNull
    public BigDecimal getWriteoffSum() {
        return writeoffSum;
    }

    public void setWriteoffSum(@NotNull BigDecimal writeoffSum) {
        this.writeoffSum = writeoffSum;
    }

    @NotNull
    public BigDecimal getWriteoffPercent() {
        return writeoffPercent;
    }

    /**
     * Like averageCheck, it is derived once in the builder and is not recomputed when writeoffSum
     * or revenue is set again.
     */
    public void setWriteoffPercent(@NotNull BigDecimal writeoffPercent) {
        this.writeoffPercent = writeoffPercent;
    }
}
