/*
 * Delivery half-hour report: for each half hour of the period, the metrics of courier and pickup
 * orders.
 */
package resto.delivery.report.half_hour;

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
 * Holds the half-hour report rows as an XML document with root element halfHourReport; with access
 * type NONE only the annotated list is bound, each entry written as a row element inside a rows
 * wrapper.
 */
@DataClass
@XmlRootElement(name = "halfHourReport")
@XmlAccessorType(XmlAccessType.NONE)
public class HalfHourReport {

    @XmlElementWrapper(name = "rows")
    @XmlElement(name = "row")
    @NotNull
    private List<HalfHourReportRow> rows;

    /**
     * Used by the persistence and XML layers; it starts from an empty list so getRows is non-null
     * before the rows are read in.
     */
    @ConstructorWithoutArgs
    protected HalfHourReport() {
        rows = new ArrayList<>();
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to it show in the report.
     */
    public HalfHourReport(@NotNull List<HalfHourReportRow> rows) {
        this.rows = rows;
    }

    @NotNull
    public List<HalfHourReportRow> getRows() {
        return rows;
    }
}
