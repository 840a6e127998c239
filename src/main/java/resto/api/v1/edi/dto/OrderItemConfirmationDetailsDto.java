/*
 * What the supplier confirmed for an EDI order line: quantity, sums and prices with and without VAT,
 * and a comment.
 */
package resto.api.v1.edi.dto;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binds the six fields directly and omits null ones; an OrderItemDto carries this object
 * under its confirmationDetails element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OrderItemConfirmationDetailsDto {

    /**
     * The confirmed quantity in the same QuantityDto type that the line uses for its requested
     * quantity, so the two can be compared.
     */
    @XmlElement
    private QuantityDto confirmedQuantity;

    /**
     * The two sums and the two prices are independent values: no code here computes one from
     * another or checks them against the confirmed quantity, so each must be set explicitly.
     */
    @XmlElement
    private BigDecimal confirmedSumWithoutVat;

    /**
     * A sum of 120.00 with VAT alongside 100.00 without is stored exactly as given; the VAT part
     * is never derived or checked.
     */
    @XmlElement
    private BigDecimal confirmedSumWithVat;

    @XmlElement
    private BigDecimal confirmedPriceWithoutVat;

    /**
     * Like the other amounts, this BigDecimal keeps the scale it arrived with.
     */
    @XmlElement
    private BigDecimal confirmedPriceWithVat;

    /**
     * Written as a confirmationComment element, separate from the comment element of the order
     * line that holds this object.
     */
    @XmlElement
    private String confirmationComment;

    public QuantityDto getConfirmedQuantity() {
        return confirmedQuantity;
    }

    public void setConfirmedQuantity(QuantityDto confirmedQuantity) {
        this.confirmedQuantity = confirmedQuantity;
    }

    public BigDecimal getConfirmedSumWithoutVat() {
        return confirmedSumWithoutVat;
    }

    public void setConfirmedSumWithoutVat(BigDecimal confirmedSumWithoutVat) {
        this.confirmedSumWithoutVat = confirmedSumWithoutVat;
    }

    public BigDecimal getConfirmedSumWithVat() {
        return confirmedSumWithVat;
    }

    public void setConfirmedSumWithVat(BigDecimal confirmedSumWithVat) {
        this.confirmedSumWithVat = confirmedSumWithVat;
    }

    public BigDecimal getConfirmedPriceWithoutVat() {
        return confirmedPriceWithoutVat;
    }

    public void setConfirmedPriceWithoutVat(BigDecimal confirmedPriceWithoutVat) {
        this.confirmedPriceWithoutVat = confirmedPriceWithoutVat;
    }

    public BigDecimal getConfirmedPriceWithVat() {
        return confirmedPriceWithVat;
    }

    public void setConfirmedPriceWithVat(BigDecimal confirmedPriceWithVat) {
        this.confirmedPriceWithVat = confirmedPriceWithVat;
    }

    public String getConfirmationComment() {
        return confirmationComment;
    }

    public void setConfirmationComment(String confirmationComment) {
        this.confirmationComment = confirmationComment;
    }

    @Override
    public String toString() {
        // Prints all six fields; confirmedQuantity shows whatever QuantityDto's toString yields,
        // and OrderItemDto's toString embeds this whole text.
        return MoreObjects.toStringHelper(this)
                .add("confirmedQuantity", confirmedQuantity)
                .add("confirmedSumWithoutVat", confirmedSumWithoutVat)
                .add("confirmedSumWithVat", confirmedSumWithVat)
                .add("confirmedPriceWithoutVat", confirmedPriceWithoutVat)
                .add("confirmedPriceWithVat", confirmedPriceWithVat)
                .add("confirmationComment", confirmationComment)
                .toString();
    }
}
