/*
 * A party of an EDI message (buyer, seller, payer, sender or recipient): known by GLN, or by INN
 * with KPP; guid and internal code name it in this server.
 */
package resto.api.v1.edi.dto;

import com.google.common.base.MoreObjects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * JAXB binds the six private fields directly; the accessors are not involved in reading or writing
 * XML, and any field left null is omitted from the output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ContractorDto {

    /**
     * Kept as a String rather than a UUID, so JAXB copies whatever text arrives without checking
     * its form, and a bad value surfaces only where it is parsed.
     */
    @XmlElement
    private String guid;

    /**
     * gln, inn and kpp are independent plain strings: nothing here requires gln, requires kpp when
     * inn is set, or checks their length, so an instance may carry any mix of them, including
     * none.
     */
    @XmlElement
    private String gln;

    @XmlElement
    private String inn;

    @XmlElement
    private String kpp;

    @XmlElement
    private String name;

    @XmlElement
    private String internalCode;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getGln() {
        return gln;
    }

    public void setGln(String gln) {
        this.gln = gln;
    }

    public String getInn() {
        return inn;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public String getKpp() {
        return kpp;
    }

    public void setKpp(String kpp) {
        this.kpp = kpp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInternalCode() {
        return internalCode;
    }

    public void setInternalCode(String internalCode) {
        this.internalCode = internalCode;
    }

    @Override
    public String toString() {
        // Prints all six fields, null ones as null; OrderDto's toString embeds this text for
        // seller, buyer and invoicee.
        return MoreObjects.toStringHelper(this)
                .add("guid", guid)
                .add("gln", gln)
                .add("inn", inn)
                .add("kpp", kpp)
                .add("name", name)
                .add("internalCode", internalCode)
                .toString();
    }
}
