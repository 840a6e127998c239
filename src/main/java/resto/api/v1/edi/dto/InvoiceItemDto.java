/*
 * A line of a supplier's EDI invoice: the order line it refers to, the delivered quantity, prices
 * and sums, and a comment.
 */
package resto.api.v1.edi.dto;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binds all seven fields directly, omitting null ones; no toString is defined, so logs show
 * only the class name and hash code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InvoiceItemDto {

    /**
     * JAXB maps BigInteger to an unbounded xs:integer, so line numbers beyond the range of long
     * still fit; compare values with equals, not ==.
     */
    @XmlElement
    private BigInteger orderLineNumber;

    /**
     * Free text on this invoice line; it is separate from the comment on the order line it refers
     * to.
     */
    @XmlElement
    private String comment;

    /**
     * The delivered quantity in QuantityDto form, the same type that order lines use for their
     * requested quantity.
     */
    @XmlElement
    private QuantityDto confirmedQuantity;

    /**
     * The four amounts are stored independently: nothing here derives one from another or checks
     * that price and sum agree, so whoever fills the line must set each one.
     */
    @XmlElement
    private BigDecimal priceWithoutVat;

    @XmlElement
    private BigDecimal priceWithVat;

    @XmlElement
    private BigDecimal sumWithoutVat;

    @XmlElement
    private BigDecimal sumWithVat;

    public BigInteger getOrderLineNumber() {
        return orderLineNumber;
    }

    public void setOrderLineNumber(BigInteger orderLineNumber) {
        this.orderLineNumber = orderLineNumber;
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
}
