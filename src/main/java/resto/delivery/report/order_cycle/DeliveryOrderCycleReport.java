/*
 * Delivery order cycle report: average, target and maximum durations of the stages of an order.
 */
package resto.delivery.report.order_cycle;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/**
 * Wraps the order cycle metric rows as an XML document with root element orderCycleReport; each
 * entry is written as a metric element inside the rows wrapper, and access type NONE binds only
 * that list.
 */
@DataClass
@XmlRootElement(name = "orderCycleReport")
@XmlAccessorType(XmlAccessType.NONE)
public class DeliveryOrderCycleReport {

    @XmlElementWrapper(name = "rows")
    @XmlElement(name = "metric")
    @NotNull
    private List<DeliveryOrderCycleMetricRow> rows;

    /**
     * Used by the persistence and XML layers; it starts from an empty list so getRows returns a
     * non-null list until the rows are read in.
     */
    @ConstructorWithoutArgs
    protected DeliveryOrderCycleReport() {
        rows = new ArrayList<>();
    }

    public DeliveryOrderCycleReport(@NotNull List<DeliveryOrderCycleMetricRow> rows) {
        this.rows = rows;
    }

    @NotNull
    public List<DeliveryOrderCycleMetricRow> getRows() {
        return rows;
    }
}
