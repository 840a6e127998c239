/*
 * A supplier's EDI invoice (despatch) for an order: its number and date, the order, the estimated
 * delivery and the delivered lines (none: the order is delivered as it is).
 */
package resto.api.v1.edi.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binds the five fields directly; this class and its nested classes define no toString, so
 * logging an invoice prints only its class name and hash code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InvoiceDto {

    @XmlElement
    private String number;

    @XmlElement
    private Date date;

    /**
     * The order this invoice refers to, named by its number and date in the same
     * DocumentIdentifierDto form that OrderResponseDto uses.
     */
    @XmlElement
    private DocumentIdentifierDto originOrder;

    @XmlElement
    private DeliveryInfo deliveryInfo;

    @XmlElement
    private LineItems lineItems;

    /**
     * A wrapper that puts the estimated time inside a deliveryInfo element; a null deliveryInfo
     * drops the whole element, while an empty one writes an element with no children.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DeliveryInfo {

        @XmlElement
        private Date estimatedDeliveryDateTime;

        public Date getEstimatedDeliveryDateTime() {
            return estimatedDeliveryDateTime;
        }

        public void setEstimatedDeliveryDateTime(Date estimatedDeliveryDateTime) {
            this.estimatedDeliveryDateTime = estimatedDeliveryDateTime;
        }
    }

    /**
     * Produces a lineItems element with repeated lineItem children; it has no setter, so lines are
     * added through the list that getLineItem returns.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class LineItems {

        @XmlElement(name = "lineItem")
        private List<InvoiceItemDto> lineItem;

        public List<InvoiceItemDto> getLineItem() {
            // The list is created on first call and the same live list is returned afterwards, so
            // this never returns null even when the XML had no lineItem; a null field and an empty
            // list both marshal to zero lineItem elements.
            if (lineItem == null) {
                lineItem = new ArrayList<>();
            }
            return lineItem;
        }
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public DocumentIdentifierDto getOriginOrder() {
        return originOrder;
    }

    public void setOriginOrder(DocumentIdentifierDto originOrder) {
        this.originOrder = originOrder;
    }

    public DeliveryInfo getDeliveryInfo() {
        return deliveryInfo;
    }

    public void setDeliveryInfo(DeliveryInfo deliveryInfo) {
        this.deliveryInfo = deliveryInfo;
    }

    public LineItems getLineItems() {
        return lineItems;
    }

    public void setLineItems(LineItems lineItems) {
        this.lineItems = lineItems;
    }
}
