/*
 * EGAIS exchange format, version 2: a Russian legal entity in directory replies.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds six elements of the ClientRef_v2 namespace in the order ClientRegId, INN, KPP, FullName,
 * ShortName, Address. The layout matches ULType except that Address is an OrgAddressTypeULFLReply,
 * so instances of the two classes cannot stand in for each other. Field access means JAXB fills
 * the fields directly, and the accessors serve only application code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ULReplyType", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {"clientRegId", "inn", "kpp", "fullName", "shortName", "address"})
public class ULReplyType {

    @XmlElement(name = "ClientRegId", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String clientRegId;
    // INN and KPP are kept as strings, so the text is stored exactly as received, leading zeros
    // included, with no length or digit check.
    @XmlElement(name = "INN", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String inn;
    @XmlElement(name = "KPP", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String kpp;
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected String shortName;
    // This is the only member that is not a string. The getter returns the stored object itself,
    // and a null address is left out of the output.
    @XmlElement(name = "Address", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected OrgAddressTypeULFLReply address;

    public String getClientRegId() {
        return clientRegId;
    }

    public void setClientRegId(String value) {
        this.clientRegId = value;
    }

    // The accessor names INN and KPP differ in case from the fields inn and kpp. JAXB uses the
    // fields and their annotations, so renaming an accessor does not change the XML.
    public String getINN() {
        return inn;
    }

    public void setINN(String value) {
        this.inn = value;
    }

    public String getKPP() {
        return kpp;
    }

    public void setKPP(String value) {
        this.kpp = value;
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

    public OrgAddressTypeULFLReply getAddress() {
        return address;
    }

    public void setAddress(OrgAddressTypeULFLReply value) {
        this.address = value;
    }
}
