/*
 * EGAIS exchange format, version 2: an organization of the Customs Union. TSNUM is nillable and
 * comes wrapped in JAXBElement.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB reads and writes these five fields directly, in the order given by propOrder. The accessors
 * exist only for Java callers.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TSType", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {"clientRegId", "tsnum", "fullName", "shortName", "address"})
public class TSType {

    // Every String field here takes any text, including null, which drops the element on output.
    @XmlElement(name = "ClientRegId", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String clientRegId;
    // Three states are possible: a null field, so no element is written; a JAXBElement marked nil,
    // so an empty element with xsi:nil is written; or a JAXBElement that wraps the value. The
    // element reference takes its XML name from the JAXBElement, so a wrapper must be named TSNUM
    // in this namespace.
    @XmlElementRef(name = "TSNUM", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", type = JAXBElement.class, required = false)
    protected JAXBElement<String> tsnum;
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String shortName;
    // The address object is not copied on get or set, so changes through either reference are
    // visible to both.
    @XmlElement(name = "Address", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected OrgAddressTypeFOTS address;

    public String getClientRegId() {
        return clientRegId;
    }

    public void setClientRegId(String value) {
        this.clientRegId = value;
    }

    // This may return null, so test it before unwrapping the value.
    public JAXBElement<String> getTSNUM() {
        return tsnum;
    }

    public void setTSNUM(JAXBElement<String> value) {
        this.tsnum = value;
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
