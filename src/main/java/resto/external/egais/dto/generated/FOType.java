/*
 * EGAIS exchange format, version 2: a foreign organization.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike FLType this has no INN element, so propOrder lists four names. Every entry must match a
 * field name, or JAXB rejects the class when it builds its context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FOType", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {"clientRegId", "fullName", "shortName", "address"})
public class FOType {

    // Each of the three string elements is optional at this level: a missing one reads back as
    // null, and a null one is left out on output.
    @XmlElement(name = "ClientRegId", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String clientRegId;
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String shortName;
    // Uses OrgAddressTypeFOTS, an address type distinct from the ones that FLType and FLReplyType
    // hold.
    @XmlElement(name = "Address", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected OrgAddressTypeFOTS address;

    public String getClientRegId() {
        return clientRegId;
    }

    public void setClientRegId(String value) {
        this.clientRegId = value;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String value) {
        this.fullName = value;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String value) {
        this.shortName = value;
    }

    public OrgAddressTypeFOTS getAddress() {
        return address;
    }

    public void setAddress(OrgAddressTypeFOTS value) {
        this.address = value;
    }
}
