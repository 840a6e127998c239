/*
 * Carries one region's figures for the delivery report as a data class that JAXB can write to XML.
 * With access type NONE, only the fields marked XmlElement are written, and the four decimals pass
 * through DecimalUtils.BigDecimalMoneyXmlAdapter. The protected no-argument constructor, marked
 * ConstructorWithoutArgs, allows an empty instance to be created and filled through the setters.
 * The builder uses the full constructor.
 */
package resto.delivery.report.block;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.utils.DecimalUtils;

@DataClass
@XmlAccessorType(XmlAccessType.NONE)
public class DeliveryRegionReportRow {
  /**
   * region carries no NotNull mark and holds the Delivery.Region value taken from the report
   * summary.
   */
  @XmlElement
  private String region;
  @XmlElement
  @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
  @NotNull
  private BigDecimal orderCount;
  /**
   * Summed delivery duration divided by order count, or zero when the region has no orders.
   */
  @XmlElement
  @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
  @NotNull
  private BigDecimal averageDeliveryTime;
  /**
   * Largest order count the region had on a single open date.
   */
  @XmlElement
  @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
  @NotNull
  private BigDecimal maxOrderCountDay;
  /**
   * Share of orders without a cancel cause, scaled to the range 0 to 100.
   */
  @XmlElement
  @XmlJavaTypeAdapter(DecimalUtils.BigDecimalMoneyXmlAdapter.class)
  @NotNull
  private BigDecimal deliveredOrdersPercent;

  @ConstructorWithoutArgs
  protected DeliveryRegionReportRow() {
    super();
  }

  public DeliveryRegionReportRow(String region, @NotNull BigDecimal orderCount, @NotNull BigDecimal averageDeliveryTime,
                                 @NotNull BigDecimal maxOrderCountDay, @NotNull BigDecimal deliveredOrdersPercent) {
    this.region = region;
    this.orderCount = orderCount;
    this.averageDeliveryTime = averageDeliveryTime;
    this.maxOrderCountDay = maxOrderCountDay;
    this.deliveredOrdersPercent = deliveredOrdersPercent;
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  @NotNull
  public BigDecimal getOrderCount() {
    return orderCount;
  }

  public void setOrderCount(@NotNull BigDecimal orderCount) {
    this.orderCount = orderCount;
  }

  @NotNull
  public BigDecimal getAverageDeliveryTime() {
    return averageDeliveryTime;
  }

  public void setAverageDeliveryTime(@NotNull BigDecimal averageDeliveryTime) {
    this.averageDeliveryTime = averageDeliveryTime;
  }

  @NotNull
  public BigDecimal getMaxOrderCountDay() {
    return maxOrderCountDay;
  }

  public void setMaxOrderCountDay(@NotNull BigDecimal maxOrderCountDay) {
    this.maxOrderCountDay = maxOrderCountDay;
  }

  @NotNull
  public BigDecimal getDeliveredOrdersPercent() {
    return deliveredOrdersPercent;
  }

  public void setDeliveredOrdersPercent(@NotNull BigDecimal deliveredOrdersPercent) {
    this.deliveredOrdersPercent = deliveredOrdersPercent;
  }
}
