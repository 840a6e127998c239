/*
 * Groups shipment details, namely expected delivery and shipping dates plus free-text origin,
 * destination and transport notes, as a JPA embeddable whose fields are stored in the owning
 * entity's columns. All fields are optional and independent of each other.
 */
package resto.edi.documents;

import java.util.Date;

import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;

@DataClassEntityField
@Embeddable
public class InvoiceDeliveryInfo {

    // ожидаемая дата доставки
    @Nullable
    private Date estimatedDeliveryDate;

    // Дата отправки груза
    @Nullable
    private Date shippingDate;

    @Nullable
    private String shipFrom;

    @Nullable
    private String shipTo;

    @Nullable
    private String transportInfo;

    @Nullable
    public Date getEstimatedDeliveryDate() {
        return estimatedDeliveryDate;
    }

    public void setEstimatedDeliveryDate(@Nullable Date estimatedDeliveryDate) {
        // Both date setters store a clone, so the caller can go on changing its Date without
        // affecting this object; the getters return the stored instance itself.
        this.estimatedDeliveryDate = estimatedDeliveryDate != null ? (Date) estimatedDeliveryDate.clone() : null;
    }

    @Nullable
    public Date getShippingDate() {
        return shippingDate;
    }

    public void setShippingDate(@Nullable Date shippingDate) {
        this.shippingDate = shippingDate != null ? (Date) shippingDate.clone() : null;
    }

    @Nullable
    public String getShipFrom() {
        return shipFrom;
    }

    public void setShipFrom(@Nullable String shipFrom) {
        // Strings are stored as given, with no trimming, length or format check.
        this.shipFrom = shipFrom;
    }

    @Nullable
    public String getShipTo() {
        return shipTo;
    }

    public void setShipTo(@Nullable String shipTo) {
        this.shipTo = shipTo;
    }

    @Nullable
    public String getTransportInfo() {
        return transportInfo;
    }

    public void setTransportInfo(@Nullable String transportInfo) {
        this.transportInfo = transportInfo;
    }
}
