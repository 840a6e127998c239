/*
 * EGAIS exchange format, version 4: a line of a write-off act; partly used containers are listed
 * with the volume taken from each.
 */
package resto.external.egais.dto.generated;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds one version 4 write-off line: the same fields as the version 3 line, plus an optional
 * writeoffvolume block for partly used containers. JAXB binds the fields directly and writes them
 * in the propOrder sequence. The nested Writeoffvolume type has an empty schema type name, so it
 * exists only inside this element. Accessors get and set without checks, and a null field,
 * writeoffvolume included, is simply omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActWriteOffPositionType4", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4", propOrder = {"identity", "quantity", "sumSale", "informF1F2", "markCodeInfo", "writeoffvolume"})
public class ActWriteOffPositionType4 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
    protected String identity;
    @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
    protected BigDecimal quantity;
    @XmlElement(name = "SumSale", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
    protected BigDecimal sumSale;
    // The version 4 form reference type, which differs from the version 3 one, so lines can't be
    // copied across versions field by field.
    @XmlElement(name = "InformF1F2", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
    protected InformF1F2V4 informF1F2;
    @XmlElement(name = "MarkCodeInfo", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
    protected AMCforDocType markCodeInfo;
    // Unlike its capitalised siblings, this element name is all lowercase. XML names are
    // case-sensitive, so the annotation must keep this exact spelling or incoming volume blocks
    // will not bind to this field.
    @XmlElement(name = "writeoffvolume", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
    protected ActWriteOffPositionType4.Writeoffvolume writeoffvolume;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal value) {
        this.quantity = value;
    }

    public BigDecimal getSumSale() {
        return sumSale;
    }

    public void setSumSale(BigDecimal value) {
        this.sumSale = value;
    }

    public InformF1F2V4 getInformF1F2() {
        return informF1F2;
    }

    public void setInformF1F2(InformF1F2V4 value) {
        this.informF1F2 = value;
    }

    public AMCforDocType getMarkCodeInfo() {
        return markCodeInfo;
    }

    public void setMarkCodeInfo(AMCforDocType value) {
        this.markCodeInfo = value;
    }

    public ActWriteOffPositionType4.Writeoffvolume getWriteoffvolume() {
        return writeoffvolume;
    }

    public void setWriteoffvolume(ActWriteOffPositionType4.Writeoffvolume value) {
        this.writeoffvolume = value;
    }

    // An anonymous schema type (empty name), written with quantity first and volume second, both
    // as qualified elements in the version 4 namespace.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4", propOrder = {"quantity", "volume"})
    public static class Writeoffvolume {

        @XmlElement(name = "Quantity", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
        protected BigDecimal quantity;
        // Volume is a whole number (BigInteger) while quantity is a decimal, so a fractional
        // volume can't be held here.
        @XmlElement(name = "Volume", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v4")
        protected BigInteger volume;

        public BigDecimal getQuantity() {
            return quantity;
        }

        public void setQuantity(BigDecimal value) {
            this.quantity = value;
        }

        public BigInteger getVolume() {
            return volume;
        }

        public void setVolume(BigInteger value) {
            this.volume = value;
        }
    }
}
