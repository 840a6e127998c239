/*
 * Holds the figures for one delivery type within one half-hour slot of the report, as a
 * JAXB-mapped data object. The builder creates two of these per slot, one for COURIER and one for
 * PICKUP, and places them in a HalfHourReportRow. The setters and the no-argument constructor let
 * deserialization fill the same class. Because the access type is NONE, only the annotated fields
 * are written to XML, and each decimal goes through the amount or money adapter named on it.
 */
package resto.delivery.report.half_hour;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.DeliveryType;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DecimalUtils;

@DataClass
@XmlAccessorType(XmlAccessType.NONE)
public class HalfHourMetricRow {

    @XmlElement
    @NotNull
    private DeliveryType deliveryType;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalAmountXmlAdapter.class)
    @NotNull
    private BigDecimal dishAmount;

    /**
     * Order count is a BigDecimal taken as-is from the OLAP result, and it is written with the
     * money adapter rather than the amount adapter.
     */
    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal orderCount;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
    @NotNull
    private BigDecimal avgReceipt;

    @XmlElement
    @XmlJavaTypeAdapter(DecimalUtils.BigDecimalAmountXmlAdapter.class)
    @NotNull
    private BigDecimal avgDishAmountPerReceipt;

    @ConstructorWithoutArgs
    protected HalfHourMetricRow() {
        deliveryType = null;
        dishAmount = null;
        orderCount = null;
        avgReceipt = null;
        avgDishAmountPerReceipt = null;
    }

    /**
     * Stores every argument by reference; the last parameter, named avgDishCountPerReceipt, fills
     * the avgDishAmountPerReceipt field.
     */
    public HalfHourMetricRow(@NotNull DeliveryType deliveryType,
                             @NotNull BigDecimal dishAmount,
                             @NotNull BigDecimal orderCount,
                             @NotNull BigDecimal avgReceipt,
                             @NotNull BigDecimal avgDishCountPerReceipt) {
        this.deliveryType = deliveryType;
        this.dishAmount = dishAmount;
        this.orderCount = orderCount;
        this.avgReceipt = avgReceipt;
        this.avgDishAmountPerReceipt = avgDishCountPerReceipt;
    }

    @NotNull
    public DeliveryType getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(@NotNull DeliveryType deliveryType) {
        this.deliveryType = deliveryType;
    }

    @NotNull
    public BigDecimal getDishAmount() {
        return dishAmount;
    }

    public void setDishAmount(@NotNull BigDecimal dishAmount) {
        this.dishAmount = dishAmount;
    }

    @NotNull
    public BigDecimal getOrderCount() {
        return orderCount;
    }

    public void setOrderCount(@NotNull BigDecimal orderCount) {
        this.orderCount = orderCount;
    }

    @NotNull
    public BigDecimal getAvgReceipt() {
        return avgReceipt;
    }

    public void setAvgReceipt(@NotNull BigDecimal avgReceipt) {
        this.avgReceipt = avgReceipt;
    }

    @NotNull
    public BigDecimal getAvgDishAmountPerReceipt() {
        return avgDishAmountPerReceipt;
    }

    public void setAvgDishAmountPerReceipt(@NotNull BigDecimal avgDishAmountPerReceipt) {
        this.avgDishAmountPerReceipt = avgDishAmountPerReceipt;
    }
}
