/*
 * Delivery region report: per region, the cooking-to-sending durations and order counts.
 */
package resto.delivery.report.block;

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
 * Holds the region rows. With XmlAccessType.NONE only the annotated field is bound to XML: the
 * rows go under a rows wrapper, one row element each, inside a regionReport root.
 */
@DataClass
@XmlRootElement(name = "regionReport")
@XmlAccessorType(XmlAccessType.NONE)
public class DeliveryRegionReport {

    /**
     * Never null. The no-argument constructor starts it as an empty list. The other constructor
     * stores the caller's list, and getRows returns that same list, so changes made through either
     * are seen by the report.
     */
    @XmlElementWrapper(name = "rows")
    @XmlElement(name = "row")
    @NotNull
    private List<DeliveryRegionReportRow> rows;

    @ConstructorWithoutArgs
    protected DeliveryRegionReport() {
        rows = new ArrayList<>();
    }

    public DeliveryRegionReport(@NotNull List<DeliveryRegionReportRow> rows) {
        this.rows = rows;
    }

    @NotNull
    public List<DeliveryRegionReportRow> getRows() {
        return rows;
    }
}
