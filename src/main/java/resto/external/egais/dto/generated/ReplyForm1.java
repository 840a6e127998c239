/*
 * EGAIS exchange format: the reply to a form 1 (certificate) query.
 */
package resto.external.egais.dto.generated;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * propOrder names the eleven fields in the exact order they are written. Several field names
 * differ in case from their accessors (eGAISNumber, gtdnumber, gTDDate), and propOrder must use
 * the field spelling, or JAXB context creation fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReplyForm1", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1", propOrder = {"informF1RegId", "originalClient", "originalDocNumber", "originalDocDate", "eGAISNumber", "eGAISDate", "gtdnumber", "gTDDate", "bottlingDate", "quantity", "product"})
public class ReplyForm1 {

    // The id this reply is about, sent back as a plain string.
    @XmlElement(name = "InformF1RegId", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    protected String informF1RegId;
    // Nested organization; it is null when OriginalClient is absent.
    @XmlElement(name = "OriginalClient", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    protected OrgInfoReplyV2 originalClient;
    @XmlElement(name = "OriginalDocNumber", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    protected String originalDocNumber;
    // XmlSchemaType date and the adapter work together: JAXB passes the XML text through
    // XsdDateAdapter to get the Date. Every date field in this class uses the same pair.
    @XmlElement(name = "OriginalDocDate", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    @XmlJavaTypeAdapter(XsdDateAdapter.class)
    @XmlSchemaType(name = "date")
    protected Date originalDocDate;
    // The field starts with a lowercase e while the accessors use EGAISNumber; FIELD access binds
    // by this field, so the accessor names do not affect the XML.
    @XmlElement(name = "EGAISNumber", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    protected String eGAISNumber;
    @XmlElement(name = "EGAISDate", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    @XmlJavaTypeAdapter(XsdDateAdapter.class)
    @XmlSchemaType(name = "date")
    protected Date eGAISDate;
    // The element is named GTDNUMBER but the field is lowercase gtdnumber. The accessors
    // getGTDNUMBER and setGTDNUMBER keep the element's upper case.
    @XmlElement(name = "GTDNUMBER", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    protected String gtdnumber;
    // Date-only value, converted by the same adapter as the other dates in this class.
    @XmlElement(name = "GTDDate", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    @XmlJavaTypeAdapter(XsdDateAdapter.class)
    @XmlSchemaType(name = "date")
    protected Date gTDDate;
    @XmlElement(name = "BottlingDate", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    @XmlJavaTypeAdapter(XsdDateAdapter.class)
    @XmlSchemaType(name = "date")
    protected Date bottlingDate;
    // Exact decimal quantity; compare with compareTo, since equals also compares scale.
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    protected BigDecimal quantity;
    // Product details for this form; null when the Product element is missing.
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/ReplyForm1")
    protected ProductInfoReplyV2 product;

    public String getInformF1RegId() {
        return informF1RegId;
    }

    public void setInformF1RegId(String value) {
        this.informF1RegId = value;
    }

    public OrgInfoReplyV2 getOriginalClient() {
        return originalClient;
    }

    public void setOriginalClient(OrgInfoReplyV2 value) {
        this.originalClient = value;
    }

    public String getOriginalDocNumber() {
        return originalDocNumber;
    }

    public void setOriginalDocNumber(String value) {
        this.originalDocNumber = value;
    }

    // Returns the stored Date object itself, not a copy, so mutating it changes this reply. The
    // other Date getters here behave the same way.
    public Date getOriginalDocDate() {
        return originalDocDate;
    }

    // The Date is stored by reference; a caller that later mutates the same object also changes
    // this field.
    public void setOriginalDocDate(Date value) {
        this.originalDocDate = value;
    }

    public String getEGAISNumber() {
        return eGAISNumber;
    }

    public void setEGAISNumber(String value) {
        this.eGAISNumber = value;
    }

    public Date getEGAISDate() {
        return eGAISDate;
    }

    public void setEGAISDate(Date value) {
        this.eGAISDate = value;
    }

    public String getGTDNUMBER() {
        return gtdnumber;
    }

    public void setGTDNUMBER(String value) {
        this.gtdnumber = value;
    }

    public Date getGTDDate() {
        return gTDDate;
    }

    public void setGTDDate(Date value) {
        this.gTDDate = value;
    }

    public Date getBottlingDate() {
        return bottlingDate;
    }

    public void setBottlingDate(Date value) {
        this.bottlingDate = value;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    public ProductInfoReplyV2 getProduct() {
        return product;
    }

    public void setProduct(ProductInfoReplyV2 value) {
        this.product = value;
    }
}
