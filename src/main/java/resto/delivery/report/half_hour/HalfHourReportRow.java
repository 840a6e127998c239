/*
 * Represents one half-hour slot of the report: its start time and the list of metric rows for each
 * delivery type. JAXB marshals it with the metrics wrapped in a metrics element, one metric
 * element each.
 */
package resto.delivery.report.half_hour;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
@XmlAccessorType(XmlAccessType.NONE)
public class HalfHourReportRow {

    @XmlElement
    @XmlJavaTypeAdapter(DateUtils.DateTimeXmlAdapter.class)
    @NotNull
    private Date halfHourDate;

    @XmlElementWrapper(name = "metrics")
    @XmlElement(name = "metric")
    private List<HalfHourMetricRow> metrics;

    /**
     * Leaves both fields null for framework instantiation, and no list is created here, so
     * getMetrics returns null until the metrics are set.
     */
    @ConstructorWithoutArgs
    protected HalfHourReportRow() {
        halfHourDate = null;
    }

    public HalfHourReportRow(@NotNull Date halfHourDate,
                             List<HalfHourMetricRow> metrics) {
        this.halfHourDate = DateUtils.copyDateNotNull(halfHourDate);
        // The list reference is kept exactly as passed, so any later change the caller makes to
        // that list shows in this row.
        this.metrics = metrics;
    }

    @NotNull
    public Date getHalfHourDate() {
        return halfHourDate;
    }

    public void setHalfHourDate(@NotNull Date halfHourDate) {
        this.halfHourDate = DateUtils.copyDateNotNull(halfHourDate);
    }

    public List<HalfHourMetricRow> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<HalfHourMetricRow> metrics) {
        this.metrics = metrics;
    }
}
