/*
 * Holds one row of a delivery order-cycle report: a metric type paired with six decimal time
 * values, read and written as XML through JAXB. A row is built either by the full constructor or
 * by the no-argument constructor, after which unmarshalling fills the fields. Any value can later
 * be replaced through its setter.
 */
package resto.delivery.report.order_cycle;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.delivery.report.MetricType;
import resto.utils.DecimalUtils;

/**
 * With XmlAccessType.NONE, JAXB binds just the fields marked XmlElement, so a new field without
 * that mark stays out of the XML; the unannotated getters and setters are not bound.
 */
@DataClass
@XmlAccessorType(XmlAccessType.NONE)
public class DeliveryOrderCycleMetricRow {

    /**
     * Names which kind of metric the six times express, so rows with different metrics share one
     * column layout.
     */
    @XmlElement
    @NotNull
    private MetricType metricType;

    /**
     * Each time field passes through the money adapter to and from XML, so its text form follows
     * that adapter rather than default BigDecimal output.
     */
    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal pizzaTime;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal cuttingTime;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal onShelfTime;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal inRestaurantTime;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal onTheWayTime;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal totalTime;

    /**
     * JAXB needs a no-argument constructor to create the object before it injects fields, and
     * every field stays null until then.
     */
    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs
    protected DeliveryOrderCycleMetricRow() {}

    /**
     * The NotNull marks are for tools only; nothing here checks the arguments, so a null is stored
     * as given.
     */
    public DeliveryOrderCycleMetricRow(@NotNull MetricType metricType, @NotNull BigDecimal pizzaTime,
                                       @NotNull BigDecimal cuttingTime, @NotNull BigDecimal onShelfTime,
                                       @NotNull BigDecimal inRestaurantTime, @NotNull BigDecimal onTheWayTime,
                                       @NotNull BigDecimal totalTime) {
        this.metricType = metricType;
        this.pizzaTime = pizzaTime;
        this.cuttingTime = cuttingTime;
        this.onShelfTime = onShelfTime;
        this.inRestaurantTime = inRestaurantTime;
        this.onTheWayTime = onTheWayTime;
        this.totalTime = totalTime;
    }

    @NotNull
    public MetricType getMetricType() {
        return metricType;
    }

    public void setMetricType(@NotNull MetricType metricType) {
        this.metricType = metricType;
    }

    @NotNull
    public BigDecimal getPizzaTime() {
        return pizzaTime;
    }

    public void setPizzaTime(@NotNull BigDecimal pizzaTime) {
        this.pizzaTime = pizzaTime;
    }

    @NotNull
    public BigDecimal getCuttingTime() {
        return cuttingTime;
    }

    public void setCuttingTime(@NotNull BigDecimal cuttingTime) {
        this.cuttingTime = cuttingTime;
    }

    @NotNull
    public BigDecimal getOnShelfTime() {
        return onShelfTime;
    }

    public void setOnShelfTime(@NotNull BigDecimal onShelfTime) {
        this.onShelfTime = onShelfTime;
    }

    @NotNull
    public BigDecimal getInRestaurantTime() {
        return inRestaurantTime;
    }

    public void setInRestaurantTime(@NotNull BigDecimal inRestaurantTime) {
        this.inRestaurantTime = inRestaurantTime;
    }

    @NotNull
    public BigDecimal getOnTheWayTime() {
        return onTheWayTime;
    }

    public void setOnTheWayTime(@NotNull BigDecimal onTheWayTime) {
        this.onTheWayTime = onTheWayTime;
    }

    @NotNull
    public BigDecimal getTotalTime() {
        return totalTime;
    }

    /**
     * totalTime is stored as given and is not computed from the other five times in this class.
     */
    public void setTotalTime(@NotNull BigDecimal totalTime) {
        this.totalTime = totalTime;
    }
}
