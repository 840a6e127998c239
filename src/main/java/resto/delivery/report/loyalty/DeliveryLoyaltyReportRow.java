/*
 * Holds one date's line of the delivery loyalty report: the metric type used, the total order
 * count, orders per guest under that metric, the number of first-time guests and the per-region
 * order totals. With XmlAccessType.NONE, only the @XmlElement fields are written to XML. The
 * decimals go through the money adapter, and the region rows are nested as region elements inside
 * a regions wrapper. The date is copied on the way in through the constructor and setDate, while
 * getDate returns the stored instance.
 */
package resto.delivery.report.loyalty;

import java.math.BigDecimal;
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
import resto.delivery.report.MetricType;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;

@DataClass
@XmlAccessorType(XmlAccessType.NONE)
public class DeliveryLoyaltyReportRow {

    @XmlElement
    @XmlJavaTypeAdapter(DateUtils.DateXmlAdapter.class)
    @NotNull  private Date date;

    @XmlElement
    @NotNull  private MetricType metricType;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    private BigDecimal totalOrderCount;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    private BigDecimal orderCountPerGuest;

    /**
     * The guest count is kept as a BigDecimal and serialized through the money adapter like the
     * other amounts.
     */
    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    private BigDecimal newGuestCount;

    @XmlElementWrapper(name = "regions")
    @XmlElement(name = "region")
    private List<DeliveryLoyaltyRegionRow> regionRows;

    /**
     * JAXB needs a no-argument constructor to create instances when reading XML.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected DeliveryLoyaltyReportRow(){}

    /**
     * The list passed as pairs is stored as given, so later changes to that list show in this row.
     */
    public DeliveryLoyaltyReportRow(@NotNull MetricType metricType, @NotNull Date date, BigDecimal totalOrderCount, BigDecimal orderCountPerGuest, BigDecimal newGuestCount, List<DeliveryLoyaltyRegionRow> pairs) {
        this.metricType = metricType;
        this.date = DateUtils.copyDateNotNull(date);
        this.totalOrderCount = totalOrderCount;
        this.orderCountPerGuest = orderCountPerGuest;
        this.newGuestCount = newGuestCount;
        regionRows = pairs;
    }

    /**
     * Returns the stored Date itself rather than a copy, so changing the returned object changes
     * the row.
     */
    @NotNull
    public Date getDate() {
        return date;
    }

    public void setDate(@NotNull Date date) {
        this.date = DateUtils.copyDateNotNull(date);
    }

    @NotNull
    public MetricType getMetricType() {
        return metricType;
    }

    public void setMetricType(@NotNull MetricType metricType) {
        this.metricType = metricType;
    }

    public BigDecimal getTotalOrderCount() {
        return totalOrderCount;
    }

    public void setTotalOrderCount(BigDecimal totalOrderCount) {
        this.totalOrderCount = totalOrderCount;
    }

    public BigDecimal getOrderCountPerGuest() {
        return orderCountPerGuest;
    }

    public void setOrderCountPerGuest(BigDecimal orderCountPerGuest) {
        this.orderCountPerGuest = orderCountPerGuest;
    }

    public BigDecimal getNewGuestCount() {
        return newGuestCount;
    }

    public void setNewGuestCount(BigDecimal newGuestCount) {
        this.newGuestCount = newGuestCount;
    }

    public List<DeliveryLoyaltyRegionRow> getRegionRows() {
        return regionRows;
    }

    public void setRegionRows(List<DeliveryLoyaltyRegionRow> regionRows) {
        this.regionRows = regionRows;
    }
}
