/*
 * Consolidated delivery report: per operating day the delivery order counts, revenue, average
 * check and the sums written off to the chosen accounts, plus one total line for the period.
 */
package resto.delivery.report.consolidated;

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
@XmlRootElement(name = "consolidatedReport")
@XmlAccessorType(XmlAccessType.NONE)
public class DeliveryConsolidatedReport {

    /** Day lines in ascending date order. */
    @XmlElementWrapper(name = "rows")
    @XmlElement(name = "row")
    @NotNull
    private List<DeliveryConsolidatedReportRow> rows;

    /** Line for the whole period; its date is null. */
    @XmlElement
    @NotNull
    private DeliveryConsolidatedReportRow total;

    @ConstructorWithoutArgs
    protected DeliveryConsolidatedReport() {
        rows = new ArrayList<>();
        total = new DeliveryConsolidatedReportRow(null);
    }

    public DeliveryConsolidatedReport(@NotNull List<DeliveryConsolidatedReportRow> rows,
                                      @NotNull DeliveryConsolidatedReportRow total) {
        this.rows = rows;
        this.total = total;
    }

    @NotNull
    public List<DeliveryConsolidatedReportRow> getRows() {
        return rows;
    }

    @NotNull
    public DeliveryConsolidatedReportRow getTotal() {
        return total;
    }
}
