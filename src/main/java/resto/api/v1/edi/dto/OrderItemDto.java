/*
 * A line of an EDI order: number, product codes (GTIN, buyer and supplier codes) and name, the
 * requested quantity, prices and sums with and without VAT, and the supplier's confirmation.
 */
package resto.api.v1.edi.dto;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binds all thirteen fields directly and omits null ones; the class serves both order
 * creation results and EDI messages through OrderDto.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OrderItemDto {

    /**
     * JAXB maps BigInteger to an unbounded xs:integer; the response and invoice lines use the same
     * type for orderLineNumber, so matching them works with equals, not with ==.
     */
    @XmlElement
    private BigInteger lineNumber;

    /**
     * gtin, internalBuyerCode and internalSupplierCode are all optional strings: nothing here
     * requires any of them or checks their format, so a line may be identified by any one or none.
     */
    @XmlElement
    private String gtin;

    @XmlElement
    private String internalBuyerCode;

    @XmlElement
    private String internalSupplierCode;

    @XmlElement
    private String name;

    @XmlElement
    private String comment;

    /**
     * What the buyer asked for; what the supplier confirms is held in confirmationDetails, so the
     * requested and confirmed quantities sit side by side on one line.
     */
    @XmlElement
    private QuantityDto requestedQuantity;

    /**
     * The five amounts are stored as given, with no arithmetic in this class tying prices,
     * quantity and sums together.
     */
    @XmlElement
    private BigDecimal priceWithoutVat;

    @XmlElement
    private BigDecimal priceWithVat;

    @XmlElement
    private BigDecimal sumWithoutVat;

    /**
     * Only this line type carries a separate VAT sum, and nothing derives it: with sumWithoutVat
     * 100.00 and sumWithVat 120.00, sumVat holds whatever was set, not 20.00 computed here.
     */
    @XmlElement
    private BigDecimal sumVat;

    @XmlElement
    private BigDecimal sumWithVat;

    /**
     * A null value omits the element entirely; OrderResponseItemDto carries its confirmed values
     * as flat fields instead of in this nested object.
     */
    @XmlElement
    private OrderItemConfirmationDetailsDto confirmationDetails;

    public BigInteger getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(BigInteger lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getGtin() {
        return gtin;
    }

    public void setGtin(String gtin) {
        this.gtin = gtin;
    }

    public String getInternalBuyerCode() {
        return internalBuyerCode;
    }

    public void setInternalBuyerCode(String internalBuyerCode) {
        this.internalBuyerCode = internalBuyerCode;
    }

    public String getInternalSupplierCode() {
        return internalSupplierCode;
    }

    public void setInternalSupplierCode(String internalSupplierCode) {
        this.internalSupplierCode = internalSupplierCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public QuantityDto getRequestedQuantity() {
        return requestedQuantity;
    }

    public void setRequestedQuantity(QuantityDto requestedQuantity) {
        this.requestedQuantity = requestedQuantity;
    }

    public BigDecimal getPriceWithoutVat() {
        return priceWithoutVat;
    }

    public void setPriceWithoutVat(BigDecimal priceWithoutVat) {
        this.priceWithoutVat = priceWithoutVat;
    }

    public BigDecimal getPriceWithVat() {
        return priceWithVat;
    }

    public void setPriceWithVat(BigDecimal priceWithVat) {
        this.priceWithVat = priceWithVat;
    }

    public BigDecimal getSumWithoutVat() {
        return sumWithoutVat;
    }

    public void setSumWithoutVat(BigDecimal sumWithoutVat) {
        this.sumWithoutVat = sumWithoutVat;
    }

    public BigDecimal getSumVat() {
        return sumVat;
    }

    public void setSumVat(BigDecimal sumVat) {
        this.sumVat = sumVat;
    }

    public BigDecimal getSumWithVat() {
        return sumWithVat;
    }

    public void setSumWithVat(BigDecimal sumWithVat) {
        this.sumWithVat = sumWithVat;
    }

    public OrderItemConfirmationDetailsDto getConfirmationDetails() {
        return confirmationDetails;
    }

    /**
     * The details object is stored by reference, so later changes made through the caller's
     * reference appear on this line.
     */
    public void setConfirmationDetails(OrderItemConfirmationDetailsDto confirmationDetails) {
        this.confirmationDetails = confirmationDetails;
    }

    @Override
    public String toString() {
        // Prints all thirteen fields, including the full nested text of confirmationDetails; this
        // is the text that shows for each line when OrderDto's lines are logged one by one.
        return MoreObjects.toStringHelper(this)
                .add("lineNumber", lineNumber)
                .add("gtin", gtin)
                .add("internalBuyerCode", internalBuyerCode)
                .add("internalSupplierCode", internalSupplierCode)
                .add("name", name)
                .add("comment", comment)
                .add("requestedQuantity", requestedQuantity)
                .add("priceWithoutVat", priceWithoutVat)
                .add("priceWithVat", priceWithVat)
                .add("sumWithoutVat", sumWithoutVat)
                .add("sumVat", sumVat)
                .add("sumWithVat", sumWithVat)
                .add("confirmationDetails", confirmationDetails)
                .toString();
    }
}
