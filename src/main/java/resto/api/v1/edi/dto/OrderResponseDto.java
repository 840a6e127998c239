/*
 * A supplier's response to an EDI order: the order answered, the buyer, accept or reject, the
 * estimated delivery and the confirmed lines (none: the order is accepted as it is).
 */
package resto.api.v1.edi.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binds the five fields directly and omits null ones; no toString is defined, so logs show
 * only the class name and hash code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OrderResponseDto {

    /**
     * Names the order being answered by its number and date, in the same form that InvoiceDto uses
     * for its originOrder.
     */
    @XmlElement
    private DocumentIdentifierDto originOrder;

    /**
     * The buyer is a full ContractorDto stored by reference; no seller field exists here, unlike
     * OrderDto.
     */
    @XmlElement
    private ContractorDto buyer;

    @XmlElement
    private OrderResponseStatusDto status;

    @XmlElement
    private DeliveryInfo deliveryInfo;

    @XmlElement
    private LineItems lineItems;

    /**
     * Holds the supplier's estimate rather than the requested time; although it has the same shape
     * as InvoiceDto.DeliveryInfo, the two are distinct types and cannot be assigned to each other.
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
     * Unlike OrderDto.LineItems, this wrapper has no total field, so a response carries only its
     * lines.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class LineItems {

        @XmlElement(name = "lineItem")
        private List<OrderResponseItemDto> lineItem;

        public List<OrderResponseItemDto> getLineItem() {
            // Created lazily and returned as the same live list, so the result is never null; with
            // no lineItem in the XML, it comes back empty.
            if (lineItem == null) {
                lineItem = new ArrayList<>();
            }
            return lineItem;
        }
    }

    public DocumentIdentifierDto getOriginOrder() {
        return originOrder;
    }

    public void setOriginOrder(DocumentIdentifierDto originOrder) {
        this.originOrder = originOrder;
    }

    public ContractorDto getBuyer() {
        return buyer;
    }

    public void setBuyer(ContractorDto buyer) {
        this.buyer = buyer;
    }

    public OrderResponseStatusDto getStatus() {
        return status;
    }

    public void setStatus(OrderResponseStatusDto status) {
        this.status = status;
    }

    public DeliveryInfo getDeliveryInfo() {
        return deliveryInfo;
    }

    /**
     * A null value removes the deliveryInfo element from the XML.
     */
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
