/*
 * EGAIS exchange format, version 4: a waybill line with excise details and excise marks.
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
 * Same twelve elements in the same order as PositionTypeTtnV3, moved to the TTNSingle_v4
 * namespace; with field access propOrder names the lower-case fields, and each entry has to match
 * a field exactly or creating the JAXBContext fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionTypeTtnV4", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4", propOrder = {"identity", "product", "packID", "quantity", "price", "excisenumber", "excisedate", "excisesum", "excisebs", "party", "fARegId", "informF2"})
public class PositionTypeTtnV4 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String identity;
    @XmlElement(name = "Product", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected ProductInfoV2 product;
    // Field packID maps to the XML element Pack_ID.
    @XmlElement(name = "Pack_ID", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String packID;
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected BigDecimal quantity;
    @XmlElement(name = "Price", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected BigDecimal price;
    // EXCISE_NUMBER stays text, so leading zeros, as in 007, are kept as written.
    @XmlElement(name = "EXCISE_NUMBER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String excisenumber;
    // Conversion between the element text and Date goes through the adapter, and @XmlSchemaType
    // records the element as xs:date for schema generation.
    @XmlElement(name = "EXCISE_DATE", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    @XmlJavaTypeAdapter(XsdDateAdapter.class)
    @XmlSchemaType(name = "date")
    protected Date excisedate;
    // Exact decimals: an excise sum of 12.34 keeps scale 2, while 12.340 keeps scale 3 and differs
    // under equals() though compareTo() returns 0.
    @XmlElement(name = "EXCISE_SUM", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected BigDecimal excisesum;
    @XmlElement(name = "EXCISE_BS", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected BigDecimal excisebs;
    @XmlElement(name = "Party", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String party;
    // FARegId is written between Party and InformF2 in the output.
    @XmlElement(name = "FARegId", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String fARegId;
    // Same InformF2TypeItemBC type as in PositionTypeTtnV3, so that object can be moved between
    // the two line classes without conversion.
    @XmlElement(name = "InformF2", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected InformF2TypeItemBC informF2;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public ProductInfoV2 getProduct() {
        return product;
    }

    public void setProduct(ProductInfoV2 value) {
        this.product = value;
    }

    public String getPackID() {
        return packID;
    }

    public void setPackID(String value) {
        this.packID = value;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal value) {
        this.price = value;
    }

    // The getter name follows the XML element EXCISE_NUMBER rather than the Java field.
    public String getEXCISENUMBER() {
        return excisenumber;
    }

    public void setEXCISENUMBER(String value) {
        this.excisenumber = value;
    }

    // Returns the stored Date itself, not a copy, so changing the returned object alters this
    // line.
    public Date getEXCISEDATE() {
        return excisedate;
    }

    public void setEXCISEDATE(Date value) {
        this.excisedate = value;
    }

    public BigDecimal getEXCISESUM() {
        return excisesum;
    }

    public void setEXCISESUM(BigDecimal value) {
        this.excisesum = value;
    }

    public BigDecimal getEXCISEBS() {
        return excisebs;
    }

    public void setEXCISEBS(BigDecimal value) {
        this.excisebs = value;
    }

    public String getParty() {
        return party;
    }

    public void setParty(String value) {
        this.party = value;
    }

    public String getFARegId() {
        return fARegId;
    }

    public void setFARegId(String value) {
        this.fARegId = value;
    }

    public InformF2TypeItemBC getInformF2() {
        return informF2;
    }

    // Null removes InformF2 from the marshalled line.
    public void setInformF2(InformF2TypeItemBC value) {
        this.informF2 = value;
    }
}
