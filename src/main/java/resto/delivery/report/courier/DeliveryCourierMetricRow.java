/*
 * A mutable row that pairs one MetricType with five decimal figures: total time, on-the-way time,
 * double orders, triple orders and order count. The constructor and setters throw
 * IllegalArgumentException through one shared helper when given null. Getters throw
 * IllegalStateException when a field is still null. Because access is XmlAccessType.NONE and
 * @XmlElement sits on the fields, JAXB reads and writes exactly these six fields directly,
 * bypassing the setters and their null checks.
 */
package resto.delivery.report.courier;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.delivery.report.MetricType;
import resto.utils.DecimalUtils;

@DataClass
@XmlAccessorType(XmlAccessType.NONE)
public class DeliveryCourierMetricRow {
    @XmlElement
    @NotNull
    private MetricType metricType;

    /**
     * All five decimal fields go through the same money adapter when mapped to XML, whether they
     * hold a time or a count.
     */
    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal totalTime;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal onTheWayTime;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal doubleOrders;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal tripleOrders;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal orderCount;

    /**
     * Leaves every field null, so each getter throws until its setter has been called or JAXB has
     * filled the field.
     */
    public DeliveryCourierMetricRow() {
    }

    /**
     * Arguments are checked in parameter order with indexes 0-5, so when several are null only the
     * first one is reported.
     */
    public DeliveryCourierMetricRow(@NotNull MetricType metricType, @NotNull BigDecimal totalTime, @NotNull BigDecimal onTheWayTime, @NotNull BigDecimal doubleOrders, @NotNull BigDecimal tripleOrders, @NotNull BigDecimal orderCount) {
        if (metricType == null) {
            reportNull(0);
        }

        if (totalTime == null) {
            reportNull(1);
        }

        if (onTheWayTime == null) {
            reportNull(2);
        }

        if (doubleOrders == null) {
            reportNull(3);
        }

        if (tripleOrders == null) {
            reportNull(4);
        }

        if (orderCount == null) {
            reportNull(5);
        }
        // Reached only when all six arguments are non-null, because the helper never returns
        // normally.
        this.metricType = metricType;
        this.totalTime = totalTime;
        this.onTheWayTime = onTheWayTime;
        this.doubleOrders = doubleOrders;
        this.tripleOrders = tripleOrders;
        this.orderCount = orderCount;
    }

    @NotNull
    public MetricType getMetricType() {
        // The field is copied into a local before the check, so the value tested is the value
        // returned; for example new DeliveryCourierMetricRow().getTotalTime() throws with index 8.
        MetricType result = this.metricType;
        if (result == null) {
            reportNull(6);
        }

        return result;
    }

    /**
     * A rejected argument leaves the old value in place, because the helper throws before the
     * assignment.
     */
    public void setMetricType(@NotNull MetricType metricType) {
        if (metricType == null) {
            reportNull(7);
        }

        this.metricType = metricType;
    }

    @NotNull
    public BigDecimal getTotalTime() {
        BigDecimal result = this.totalTime;
        if (result == null) {
            reportNull(8);
        }

        return result;
    }

    public void setTotalTime(@NotNull BigDecimal totalTime) {
        if (totalTime == null) {
            reportNull(9);
        }

        this.totalTime = totalTime;
    }

    @NotNull
    public BigDecimal getOnTheWayTime() {
        BigDecimal result = this.onTheWayTime;
        if (result == null) {
            reportNull(10);
        }

        return result;
    }

    public void setOnTheWayTime(@NotNull BigDecimal onTheWayTime) {
        if (onTheWayTime == null) {
            reportNull(11);
        }

        this.onTheWayTime = onTheWayTime;
    }

    @NotNull
    public BigDecimal getDoubleOrders() {
        BigDecimal result = this.doubleOrders;
        if (result == null) {
            reportNull(12);
        }

        return result;
    }

    public void setDoubleOrders(@NotNull BigDecimal doubleOrders) {
        if (doubleOrders == null) {
            reportNull(13);
        }

        this.doubleOrders = doubleOrders;
    }

    @NotNull
    public BigDecimal getTripleOrders() {
        BigDecimal result = this.tripleOrders;
        if (result == null) {
            reportNull(14);
        }

        return result;
    }

    public void setTripleOrders(@NotNull BigDecimal tripleOrders) {
        if (tripleOrders == null) {
            reportNull(15);
        }

        this.tripleOrders = tripleOrders;
    }

    @NotNull
    public BigDecimal getOrderCount() {
        BigDecimal result = this.orderCount;
        if (result == null) {
            reportNull(16);
        }

        return result;
    }

    public void setOrderCount(@NotNull BigDecimal orderCount) {
        if (orderCount == null) {
            reportNull(17);
        }

        this.orderCount = orderCount;
    }

    /**
     * Throws for a @NotNull violation: indexes 0-5 are constructor arguments,
     * even indexes 6-16 are getter results and odd indexes 7-17 are setter arguments.
     */
    private static void reportNull(int index) {
        String className = "resto/delivery/report/courier/DeliveryCourierMetricRow";
        String[] properties = {"metricType", "totalTime", "onTheWayTime", "doubleOrders", "tripleOrders", "orderCount"};
        String[] accessorSuffixes = {"MetricType", "TotalTime", "OnTheWayTime", "DoubleOrders", "TripleOrders", "OrderCount"};

        // Even indexes 6-16 map to getters as (index - 6) / 2; for example 10 gives (10 - 6) / 2 =
        // 2, which is getOnTheWayTime.
        if (index >= 6 && index <= 16 && index % 2 == 0) {
            String getter = "get" + accessorSuffixes[(index - 6) / 2];
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", className, getter));
        }

        String parameter;
        String method;
        // Even indexes have already thrown above, so only odd setter indexes reach this branch;
        // for example 13 gives (13 - 7) / 2 = 3, which names doubleOrders and setDoubleOrders.
        if (index >= 7 && index <= 17) {
            int property = (index - 7) / 2;
            parameter = properties[property];
            method = "set" + accessorSuffixes[property];
        } else if (index >= 0 && index < 6) {
            // Constructor indexes 0-5 line up directly with the property array; for example 4
            // names tripleOrders in <init>.
            parameter = properties[index];
            method = "<init>";
        } else {
            // Any index outside 0-17 falls back to reporting metricType of the constructor, so
            // every call still ends in a throw.
            parameter = properties[0];
            method = "<init>";
        }
        // Setter and constructor cases share this message, and "<init>" is the JVM name for a
        // constructor.
        throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", parameter, className, method));
    }
}
