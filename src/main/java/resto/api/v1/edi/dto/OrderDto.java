/*
 * An EDI purchase order: number and date, status and processing status, seller, buyer and payer,
 * comment, requested delivery and the lines with their total.
 */
package resto.api.v1.edi.dto;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The order root element lets an order be unmarshalled on its own; the same class also appears
 * nested inside ediMessage and orderCreationOrUpdateResult.
 */
@XmlRootElement(name = "order")
@XmlAccessorType(XmlAccessType.FIELD)
public class OrderDto {

    @XmlElement
    private String number;

    @XmlElement
    private Date date;

    /**
     * status and processingStatus are separate enum fields that JAXB writes by constant name;
     * nothing in this class keeps them in step, so each has to be set on its own.
     */
    @XmlElement
    private OrderStatusDto status;

    @XmlElement
    private OrderProcessingStatusDto processingStatus;

    @XmlElement
    private ContractorDto seller;

    @XmlElement
    private ContractorDto buyer;

    /**
     * The payer party, written as an invoicee element; like seller and buyer, it is a full
     * ContractorDto kept by reference.
     */
    @XmlElement
    private ContractorDto invoicee;

    @XmlElement
    private String comment;

    @XmlElement
    private DeliveryInfo deliveryInfo;

    @XmlElement
    private LineItems lineItems;

    /**
     * Wraps only the requested delivery time; setting deliveryInfo to null removes the whole
     * deliveryInfo element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DeliveryInfo {

        @XmlElement
        private Date requestedDeliveryDateTime;

        public Date getRequestedDeliveryDateTime() {
            return requestedDeliveryDateTime;
        }

        public void setRequestedDeliveryDateTime(Date requestedDeliveryDateTime) {
            this.requestedDeliveryDateTime = requestedDeliveryDateTime;
        }
    }

    /**
     * Besides the repeated lineItem children, the wrapper holds the order total, so the lines and
     * their total travel together in one lineItems element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class LineItems {

        @XmlElement(name = "lineItem")
        private List<OrderItemDto> lineItem;

        /**
         * The total is stored as given and not computed from the lines: with two lines of 100.00
         * each, it holds whatever was set, not 200.00 worked out here.
         */
        @XmlElement
        private BigDecimal totalSumWithVat;

        public List<OrderItemDto> getLineItem() {
            // This getter never returns null; it creates and keeps an empty list on first call,
            // and callers add lines to the returned list because the class has no setter.
            if (lineItem == null) {
                lineItem = new ArrayList<>();
            }
            return lineItem;
        }

        public BigDecimal getTotalSumWithVat() {
            return totalSumWithVat;
        }

        public void setTotalSumWithVat(BigDecimal totalSumWithVat) {
            this.totalSumWithVat = totalSumWithVat;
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

    /**
     * The getter returns the stored enum, or null when none was set or received.
     */
    public OrderStatusDto getStatus() {
        return status;
    }

    public void setStatus(OrderStatusDto status) {
        this.status = status;
    }

    public OrderProcessingStatusDto getProcessingStatus() {
        return processingStatus;
    }

    public void setProcessingStatus(OrderProcessingStatusDto processingStatus) {
        this.processingStatus = processingStatus;
    }

    public ContractorDto getSeller() {
        return seller;
    }

    public void setSeller(ContractorDto seller) {
        this.seller = seller;
    }

    public ContractorDto getBuyer() {
        return buyer;
    }

    public void setBuyer(ContractorDto buyer) {
        this.buyer = buyer;
    }

    public ContractorDto getInvoicee() {
        return invoicee;
    }

    public void setInvoicee(ContractorDto invoicee) {
        this.invoicee = invoicee;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public DeliveryInfo getDeliveryInfo() {
        return deliveryInfo;
    }

    /**
     * Stored by reference; a null value leaves deliveryInfo out of the XML.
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

    @Override
    public String toString() {
        // deliveryInfo and lineItems appear in Object's default form, class name and hash code,
        // because those nested classes define no toString, so the requested time and the lines do
        // not show in this text; the party fields print in full.
        return MoreObjects.toStringHelper(this)
                .add("number", number)
                .add("date", date)
                .add("status", status)
                .add("processingStatus", processingStatus)
                .add("seller", seller)
                .add("buyer", buyer)
                .add("invoicee", invoicee)
                .add("comment", comment)
                .add("deliveryInfo", deliveryInfo)
                .add("lineItems", lineItems)
                .toString();
    }
}
