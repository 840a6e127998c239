/*
 * Delivery courier report: average, target and maximum figures of courier work over a period —
 * total order time, time on the way, share of orders carried two or three at a time, and orders
 * per courier.
 */
package resto.delivery.report.courier;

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

@DataClass
@XmlRootElement(name = "courierReport")
@XmlAccessorType(XmlAccessType.NONE)
public class DeliveryCourierReport {

    @XmlElementWrapper(name = "rows")
    @XmlElement(name = "metric")
    @NotNull
    private List<DeliveryCourierMetricRow> rows;

    @ConstructorWithoutArgs
    protected DeliveryCourierReport() {
        rows = new ArrayList<>();
    }

    public DeliveryCourierReport(@NotNull List<DeliveryCourierMetricRow> rows) {
        this.rows = rows;
    }

    @NotNull
    public List<DeliveryCourierMetricRow> getRows() {
        return rows;
    }
}
