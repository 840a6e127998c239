/*
 * Kontur EDI message format: the supplier's invoice (INVOIC).
 */
package resto.edi.transfer.parser.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Invoice body bound by field access: number and date are attributes, the five children follow
 * propOrder, and unlike the order classes it has no line-item block.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InvoiceDTO", propOrder = {"originOrder", "despatchIdentificator", "seller", "buyer", "comment"})
public class InvoiceDTO {

    @XmlAttribute(name = "number")
    protected String number;
    // Converted by XsdDateAdapter and declared as xs:date, not dateTime like the header
    // timestamps.
    @XmlAttribute(name = "date")
    @XmlJavaTypeAdapter(resto.external.egais.dto.generated.XsdDateAdapter.class)
    @XmlSchemaType(name = "date")
    protected Date date;
    // Two references to other documents share DocumentIdentifierDTO, and only the element name
    // tells which document each one names.
    @XmlElement(name = "originOrder")
    protected DocumentIdentifierDTO originOrder;
    @XmlElement(name = "despatchIdentificator")
    protected DocumentIdentifierDTO despatchIdentificator;
    // seller and buyer share ContractorDTO, so one party structure serves both roles.
    @XmlElement(name = "seller")
    protected ContractorDTO seller;
    @XmlElement(name = "buyer")
    protected ContractorDTO buyer;
    // Free text that stays null when the element is absent.
    @XmlElement(name = "comment")
    protected String comment;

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

    public DocumentIdentifierDTO getDespatchIdentificator() {
        return despatchIdentificator;
    }

    public void setDespatchIdentificator(DocumentIdentifierDTO value) {
        this.despatchIdentificator = value;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String value) {
        this.comment = value;
    }
}
