/*
 * Kontur EDI message format: the supplier's notice of a shipment (DESADV).
 */
package resto.edi.transfer.parser.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * number and date are XML attributes of the root element, so propOrder lists only the child
 * elements and fixes their order when the message is written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DespatchAdviceDTO", propOrder = {"originOrder", "contractIdentificator", "blanketOrderIdentificator", "seller", "buyer", "deliveryInfo", "comment", "lineItems"})
public class DespatchAdviceDTO {

    @XmlAttribute(name = "number")
    protected String number;
    // Read and written by XsdDateAdapter under schema type xs:date, unlike the two DeliveryInfo
    // times, which use XsdDateTimeAdapter and xs:dateTime.
    @XmlAttribute(name = "date")
    @XmlJavaTypeAdapter(resto.external.egais.dto.generated.XsdDateAdapter.class)
    @XmlSchemaType(name = "date")
    protected Date date;
    // Reference by number and date to the order this shipment answers; null if the element is
    // missing.
    @XmlElement(name = "originOrder")
    protected DocumentIdentifierDTO originOrder;
    // Same DocumentIdentifierDTO shape as originOrder, holding a number and a date.
    @XmlElement(name = "contractIdentificator")
    protected DocumentIdentifierDTO contractIdentificator;
    @XmlElement(name = "blanketOrderIdentificator")
    protected DocumentIdentifierDTO blanketOrderIdentificator;
    // The seller and the buyer use ContractorDTO, a GLN plus optional organization details.
    @XmlElement(name = "seller")
    protected ContractorDTO seller;
    @XmlElement(name = "buyer")
    protected ContractorDTO buyer;
    // Null when the message has no deliveryInfo element; callers must check before reading its
    // dates or addresses.
    @XmlElement(name = "deliveryInfo")
    protected DespatchAdviceDTO.DeliveryInfo deliveryInfo;
    @XmlElement(name = "comment")
    protected String comment;
    // A wrapper element that holds the currency, the lines and the totals together, so the lines
    // are reached through getLineItems().getLineItem().
    @XmlElement(name = "lineItems")
    protected DespatchAdviceDTO.LineItems lineItems;

    public String getNumber() {
        return number;
    }

    public void setNumber(String value) {
        this.number = value;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date value) {
        this.date = value;
    }

    public DocumentIdentifierDTO getOriginOrder() {
        return originOrder;
    }

    public void setOriginOrder(DocumentIdentifierDTO value) {
        this.originOrder = value;
    }

    public DocumentIdentifierDTO getContractIdentificator() {
        return contractIdentificator;
    }

    public void setContractIdentificator(DocumentIdentifierDTO value) {
        this.contractIdentificator = value;
    }

    public DocumentIdentifierDTO getBlanketOrderIdentificator() {
        return blanketOrderIdentificator;
    }

    public void setBlanketOrderIdentificator(DocumentIdentifierDTO value) {
        this.blanketOrderIdentificator = value;
    }

    public ContractorDTO getSeller() {
        return seller;
    }

    public void setSeller(ContractorDTO value) {
        this.seller = value;
    }

    public ContractorDTO getBuyer() {
        return buyer;
    }

    public void setBuyer(ContractorDTO value) {
        this.buyer = value;
    }

    public DespatchAdviceDTO.DeliveryInfo getDeliveryInfo() {
        return deliveryInfo;
    }

    public void setDeliveryInfo(DespatchAdviceDTO.DeliveryInfo value) {
        this.deliveryInfo = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public DespatchAdviceDTO.LineItems getLineItems() {
        return lineItems;
    }

    public void setLineItems(DespatchAdviceDTO.LineItems value) {
        this.lineItems = value;
    }

    // An anonymous nested XML type; its two times are dateTime values, while the document's own
    // date is xs:date only.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"estimatedDeliveryDateTime", "shipFrom", "shipTo", "shippingDateTime"})
    public static class DeliveryInfo {

        // Converted by XsdDateTimeAdapter under xs:dateTime, so the time of day is carried along
        // with the date.
        @XmlElement(name = "estimatedDeliveryDateTime")
        @XmlJavaTypeAdapter(resto.external.egais.dto.generated.XsdDateTimeAdapter.class)
        @XmlSchemaType(name = "dateTime")
        protected Date estimatedDeliveryDateTime;
        // shipFrom and shipTo reuse ContractorDTO, the same party shape as seller and buyer.
        @XmlElement(name = "shipFrom")
        protected ContractorDTO shipFrom;
        @XmlElement(name = "shipTo")
        protected ContractorDTO shipTo;
        // Uses the same dateTime adapter as estimatedDeliveryDateTime.
        @XmlElement(name = "shippingDateTime")
        @XmlJavaTypeAdapter(resto.external.egais.dto.generated.XsdDateTimeAdapter.class)
        @XmlSchemaType(name = "dateTime")
        protected Date shippingDateTime;

        public Date getEstimatedDeliveryDateTime() {
            return estimatedDeliveryDateTime;
        }

        public void setEstimatedDeliveryDateTime(Date value) {
            this.estimatedDeliveryDateTime = value;
        }

        public ContractorDTO getShipFrom() {
            return shipFrom;
        }

        public void setShipFrom(ContractorDTO value) {
            this.shipFrom = value;
        }

        public ContractorDTO getShipTo() {
            return shipTo;
        }

        public void setShipTo(ContractorDTO value) {
            this.shipTo = value;
        }

        public Date getShippingDateTime() {
            return shippingDateTime;
        }

        public void setShippingDateTime(Date value) {
            this.shippingDateTime = value;
        }
    }

    // An anonymous nested type; the currency comes first, then the repeated lines, then the three
    // totals.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"currencyISOCode", "lineItem", "totalSumExcludingTaxes", "totalVATAmount", "totalAmount"})
    public static class LineItems {

        @XmlElement(name = "currencyISOCode")
        protected String currencyISOCode;
        // Each lineItem element maps to one list entry directly, with no extra wrapper, in
        // document order.
        @XmlElement(name = "lineItem")
        protected List<DespatchAdviceItemDTO> lineItem;
        // Totals are taken from the message as written; nothing here sums the lines to check them.
        @XmlElement(name = "totalSumExcludingTaxes")
        protected BigDecimal totalSumExcludingTaxes;
        @XmlElement(name = "totalVATAmount")
        protected BigDecimal totalVATAmount;
        @XmlElement(name = "totalAmount")
        protected BigDecimal totalAmount;

        public String getCurrencyISOCode() {
            return currencyISOCode;
        }

        public void setCurrencyISOCode(String value) {
            this.currencyISOCode = value;
        }

        // There is no setter; callers read and add lines through the list this method returns.
        public List<DespatchAdviceItemDTO> getLineItem() {
            // Creating the list on first access means this getter never returns null, and a
            // missing element looks the same as an empty one.
            if (lineItem == null) {
                lineItem = new ArrayList<>();
            }
            return lineItem;
        }

        public BigDecimal getTotalSumExcludingTaxes() {
            return totalSumExcludingTaxes;
        }

        public void setTotalSumExcludingTaxes(BigDecimal value) {
            this.totalSumExcludingTaxes = value;
        }

        public BigDecimal getTotalVATAmount() {
            return totalVATAmount;
        }

        public void setTotalVATAmount(BigDecimal value) {
            this.totalVATAmount = value;
        }

        public BigDecimal getTotalAmount() {
            return totalAmount;
        }

        public void setTotalAmount(BigDecimal value) {
            this.totalAmount = value;
        }
    }
}
