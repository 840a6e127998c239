/*
 * Kontur EDI message format: one shipped line of a despatch advice.
 */
package resto.edi.transfer.parser.dto;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Every value is a child element, with no attributes; the 17 names in propOrder fix the element
 * order on output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DespatchAdviceItemDTO", propOrder = {"gtin", "internalBuyerCode", "internalSupplierCode", "orderLineNumber", "description", "comment", "orderedQuantity", "despatchedQuantity", "onePlaceQuantity", "customsDeclarationNumber", "expireDate", "netPrice", "netPriceWithVAT", "netAmount", "exciseDuty", "vATRate", "amount"})
public class DespatchAdviceItemDTO {

    // Codes are kept as strings, so leading zeros survive; none of them is validated here.
    @XmlElement(name = "gtin")
    protected String gtin;
    @XmlElement(name = "internalBuyerCode")
    protected String internalBuyerCode;
    @XmlElement(name = "internalSupplierCode")
    protected String internalSupplierCode;
    // BigInteger puts no upper limit on the value; it is null when the element is absent.
    @XmlElement(name = "orderLineNumber")
    protected BigInteger orderLineNumber;
    @XmlElement(name = "description")
    protected String description;
    @XmlElement(name = "comment")
    protected String comment;
    // The ordered, despatched and one-place quantities all use QuantityDTO; any of them may be
    // null when its element is missing.
    @XmlElement(name = "orderedQuantity")
    protected QuantityDTO orderedQuantity;
    @XmlElement(name = "despatchedQuantity")
    protected QuantityDTO despatchedQuantity;
    @XmlElement(name = "onePlaceQuantity")
    protected QuantityDTO onePlaceQuantity;
    @XmlElement(name = "customsDeclarationNumber")
    protected String customsDeclarationNumber;
    // Kept as raw text with no date adapter, unlike the date fields of the other DTOs here, so any
    // parsing must be done by the caller.
    @XmlElement(name = "expireDate")
    protected String expireDate;
    // BigDecimal keeps the decimal digits of the message exactly; netPrice and netPriceWithVAT are
    // stored independently.
    @XmlElement(name = "netPrice")
    protected BigDecimal netPrice;
    @XmlElement(name = "netPriceWithVAT")
    protected BigDecimal netPriceWithVAT;
    // Not checked against despatched quantity times netPrice.
    @XmlElement(name = "netAmount")
    protected BigDecimal netAmount;
    @XmlElement(name = "exciseDuty")
    protected BigDecimal exciseDuty;
    // A String rather than a number, so the rate is kept exactly as the message gives it.
    @XmlElement(name = "vATRate")
    protected String vATRate;
    // Set apart from netAmount; this class does not relate the two.
    @XmlElement(name = "amount")
    protected BigDecimal amount;

    public String getGtin() {
        return gtin;
    }

    public void setGtin(String value) {
        this.gtin = value;
    }

    public String getInternalBuyerCode() {
        return internalBuyerCode;
    }

    public void setInternalBuyerCode(String value) {
        this.internalBuyerCode = value;
    }

    public String getInternalSupplierCode() {
        return internalSupplierCode;
    }

    public void setInternalSupplierCode(String value) {
        this.internalSupplierCode = value;
    }

    public BigInteger getOrderLineNumber() {
        return orderLineNumber;
    }

    public void setOrderLineNumber(BigInteger value) {
        this.orderLineNumber = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String value) {
        this.comment = value;
    }

    public QuantityDTO getOrderedQuantity() {
        return orderedQuantity;
    }

    public void setOrderedQuantity(QuantityDTO value) {
        this.orderedQuantity = value;
    }

    public QuantityDTO getDespatchedQuantity() {
        return despatchedQuantity;
    }

    public void setDespatchedQuantity(QuantityDTO value) {
        this.despatchedQuantity = value;
    }

    public QuantityDTO getOnePlaceQuantity() {
        return onePlaceQuantity;
    }

    public void setOnePlaceQuantity(QuantityDTO value) {
        this.onePlaceQuantity = value;
    }

    public String getCustomsDeclarationNumber() {
        return customsDeclarationNumber;
    }

    public void setCustomsDeclarationNumber(String value) {
        this.customsDeclarationNumber = value;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String value) {
        this.expireDate = value;
    }

    public BigDecimal getNetPrice() {
        return netPrice;
    }

    public void setNetPrice(BigDecimal value) {
        this.netPrice = value;
    }

    public BigDecimal getNetPriceWithVAT() {
        return netPriceWithVAT;
    }

    public void setNetPriceWithVAT(BigDecimal value) {
        this.netPriceWithVAT = value;
    }

    public BigDecimal getNetAmount() {
        return netAmount;
    }

    public void setNetAmount(BigDecimal value) {
        this.netAmount = value;
    }

    public BigDecimal getExciseDuty() {
        return exciseDuty;
    }

    public void setExciseDuty(BigDecimal value) {
        this.exciseDuty = value;
    }

    // The accessor is named VATRate, but with field access JAXB takes the XML name from the field
    // annotation, so the element stays vATRate.
    public String getVATRate() {
        return vATRate;
    }

    public void setVATRate(String value) {
        this.vATRate = value;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal value) {
        this.amount = value;
    }
}
