/*
 * A line of a supplier's order response: the order line it answers (or a new line), product codes and
 * name, the confirmed quantity, prices and sums, and a comment.
 */
package resto.api.v1.edi.dto;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binds the eleven fields directly and omits null ones; the fields mirror OrderItemDto's,
 * with a confirmed quantity in place of a requested one.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OrderResponseItemDto {

    /**
     * An unbounded BigInteger that is matched against OrderItemDto.lineNumber by value; it may be
     * null, and no code here checks that it names an existing line.
     */
    @XmlElement
    private BigInteger orderLineNumber;

    /**
     * The three product codes are optional and unchecked, so a response line can name its product
     * by any of them, by name alone, or by nothing at all.
     */
    @XmlElement
    private String gtin;

    @XmlElement
    private String internalBuyerCode;

    @XmlElement
    private String internalSupplierCode;

    @XmlElement
    private String name;

    /**
     * A free-text comment from the supplier on this line; it is separate from the comment of the
     * order line it answers.
     */
    @XmlElement
    private String comment;

    /**
     * The supplier's quantity, as a QuantityDto; it is the only quantity field on this line.
     */
    @XmlElement
    private QuantityDto confirmedQuantity;

    /**
     * Four amounts with no separate VAT sum and no nested confirmation object, unlike
     * OrderItemDto; nothing here computes or checks any of them against the others.
     */
    @XmlElement
    private BigDecimal priceWithoutVat;

    @XmlElement
    private BigDecimal priceWithVat;

    @XmlElement
    private BigDecimal sumWithoutVat;

    /**
     * Stored exactly as given: a 100.00 sum without VAT and a 118.00 sum with VAT are kept as two
     * separate numbers.
     */
    @XmlElement
    private BigDecimal sumWithVat;

    public BigInteger getOrderLineNumber() {
        return orderLineNumber;
    }

    public void setOrderLineNumber(BigInteger orderLineNumber) {
        this.orderLineNumber = orderLineNumber;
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

    public QuantityDto getConfirmedQuantity() {
        return confirmedQuantity;
    }

    public void setConfirmedQuantity(QuantityDto confirmedQuantity) {
        this.confirmedQuantity = confirmedQuantity;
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

    public BigDecimal getSumWithVat() {
        return sumWithVat;
    }

    public void setSumWithVat(BigDecimal sumWithVat) {
        this.sumWithVat = sumWithVat;
    }

    @Override
    public String toString() {
        // Prints all eleven fields in declaration order, null fields shown as null, with
        // confirmedQuantity in whatever form QuantityDto's toString gives.
        return MoreObjects.toStringHelper(this)
                .add("orderLineNumber", orderLineNumber)
                .add("gtin", gtin)
                .add("internalBuyerCode", internalBuyerCode)
                .add("internalSupplierCode", internalSupplierCode)
                .add("name", name)
                .add("comment", comment)
                .add("confirmedQuantity", confirmedQuantity)
                .add("priceWithoutVat", priceWithoutVat)
                .add("priceWithVat", priceWithVat)
                .add("sumWithoutVat", sumWithoutVat)
                .add("sumWithVat", sumWithVat)
                .toString();
    }
}
