/*
 * Kontur EDI message format: a purchase order (ORDERS).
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
 * Purchase order body: number, date and status are attributes, while the nine child elements must
 * appear in propOrder sequence, ending with lineItems.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrderDTO", propOrder = {"contractIdentificator", "blanketOrderIdentificator", "promotionDealNumber", "seller", "buyer", "invoicee", "deliveryInfo", "comment", "lineItems"})
public class OrderDTO {

    // Kept as text, so leading zeros or letters in the document number survive unchanged.
    @XmlAttribute(name = "number")
    protected String number;
    // Converted by XsdDateAdapter as xs:date, while the delivery times in the nested block use the
    // dateTime adapter.
    @XmlAttribute(name = "date")
    @XmlJavaTypeAdapter(resto.external.egais.dto.generated.XsdDateAdapter.class)
    @XmlSchemaType(name = "date")
    protected Date date;
    // Attribute typed by OrderStatusDTO, so only that enum's values can be held here.
    @XmlAttribute(name = "status")
    protected OrderStatusDTO status;
    // Both identifiers reuse DocumentIdentifierDTO, so a contract and a blanket order are
    // referenced in the same shape.
    @XmlElement(name = "contractIdentificator")
    protected DocumentIdentifierDTO contractIdentificator;
    @XmlElement(name = "blanketOrderIdentificator")
    protected DocumentIdentifierDTO blanketOrderIdentificator;
    // Plain text, not a DocumentIdentifierDTO like the two references above it.
    @XmlElement(name = "promotionDealNumber")
    protected String promotionDealNumber;
    // Three parties share ContractorDTO, and invoicee is a role separate from buyer that stays
    // null when its element is absent.
    @XmlElement(name = "seller")
    protected ContractorDTO seller;
    @XmlElement(name = "buyer")
    protected ContractorDTO buyer;
    @XmlElement(name = "invoicee")
    protected ContractorDTO invoicee;
    // Nested delivery block that is null when the element is missing, so callers must check it
    // before reading its dates.
    @XmlElement(name = "deliveryInfo")
    protected OrderDTO.DeliveryInfo deliveryInfo;
    @XmlElement(name = "comment")
    protected String comment;
    // Container for the currency, the lines and the totals, null until it is set or read from XML.
    @XmlElement(name = "lineItems")
    protected OrderDTO.LineItems lineItems;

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

    public OrderStatusDTO getStatus() {
        return status;
    }

    public void setStatus(OrderStatusDTO value) {
        this.status = value;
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

    public String getPromotionDealNumber() {
        return promotionDealNumber;
    }

    public void setPromotionDealNumber(String value) {
        this.promotionDealNumber = value;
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

    public ContractorDTO getInvoicee() {
        return invoicee;
    }

    public void setInvoicee(ContractorDTO value) {
        this.invoicee = value;
    }

    public OrderDTO.DeliveryInfo getDeliveryInfo() {
        return deliveryInfo;
    }

    public void setDeliveryInfo(OrderDTO.DeliveryInfo value) {
        this.deliveryInfo = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public OrderDTO.LineItems getLineItems() {
        return lineItems;
    }

    public void setLineItems(OrderDTO.LineItems value) {
        this.lineItems = value;
    }

    // Anonymous nested type for deliveryInfo holding two timestamps and then two places, in that
    // element order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"requestedDeliveryDateTime", "estimatedDeliveryDateTime", "shipFrom", "shipTo"})
    public static class DeliveryInfo {

        // The requested and estimated times both pass through XsdDateTimeAdapter, and either may
        // be absent, leaving null.
        @XmlElement(name = "requestedDeliveryDateTime")
        @XmlJavaTypeAdapter(resto.external.egais.dto.generated.XsdDateTimeAdapter.class)
        @XmlSchemaType(name = "dateTime")
        protected Date requestedDeliveryDateTime;
        @XmlElement(name = "estimatedDeliveryDateTime")
        @XmlJavaTypeAdapter(resto.external.egais.dto.generated.XsdDateTimeAdapter.class)
        @XmlSchemaType(name = "dateTime")
        protected Date estimatedDeliveryDateTime;
        // shipFrom and shipTo reuse ContractorDTO, so places carry the same structure as seller
        // and buyer.
        @XmlElement(name = "shipFrom")
        protected ContractorDTO shipFrom;
        @XmlElement(name = "shipTo")
        protected ContractorDTO shipTo;

        public Date getRequestedDeliveryDateTime() {
            return requestedDeliveryDateTime;
        }

        public void setRequestedDeliveryDateTime(Date value) {
            this.requestedDeliveryDateTime = value;
        }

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
    }

    // Anonymous nested type whose elements run as the currency code, then the repeated lineItem
    // elements, then the three totals.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"currencyISOCode", "lineItem", "totalSumExcludingTaxes", "totalVATAmount", "totalAmount"})
    public static class LineItems {

        // Currency code kept as raw text that nothing here checks.
        @XmlElement(name = "currencyISOCode")
        protected String currencyISOCode;
        // Each repeated lineItem element becomes one list entry, in document order. There is no
        // setter, so the list is filled through getLineItem or by JAXB on the field.
        @XmlElement(name = "lineItem")
        protected List<OrderItemDTO> lineItem;
        // Totals are BigDecimal to keep exact decimal amounts, and nothing here checks them
        // against the lines: two lines of 10.50 with a total of 20.00 are kept exactly as given.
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

        // Creates the list on the first call and returns the same live list afterwards, so callers
        // add or remove lines on it directly and never get null; a fresh LineItems returns an
        // empty list that later calls share.
        public List<OrderItemDTO> getLineItem() {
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
