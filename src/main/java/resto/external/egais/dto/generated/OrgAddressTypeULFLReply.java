/*
 * EGAIS exchange format, version 2: the address of a Russian legal entity or sole proprietor in
 * directory replies.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Same four elements and order as OrgAddressTypeULFL but a separate schema type and class, so one
 * cannot be assigned to the other; values have to be copied field by field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgAddressTypeULFLReply", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {"country", "index", "regionCode", "description"})
public class OrgAddressTypeULFLReply {

    // Fields stay null until set or read. An element missing from a reply leaves its field null
    // rather than empty.
    @XmlElement(name = "Country", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String country;
    @XmlElement(name = "Index", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String index;
    // Held as text, so the code is kept exactly as received, with no parsing.
    @XmlElement(name = "RegionCode", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String regionCode;
    // Free text carrying the rest of the address; nothing here splits it into parts.
    @XmlElement(name = "Description", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String description;

    public String getCountry() {
        return country;
    }

    // Setters store the value unchanged, and a null removes the element from the next marshalled
    // output.
    public void setCountry(String value) {
        this.country = value;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String value) {
        this.index = value;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String value) {
        this.regionCode = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }
}
