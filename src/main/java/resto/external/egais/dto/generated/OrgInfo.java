/*
 * EGAIS exchange format, version 1: an organization (shipper, consignee, producer, importer).
 * INN, UNP and RNN are nillable and come wrapped in JAXBElement.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * Nine elements in propOrder. INN, UNP and RNN are JAXBElement references resolved through the
 * ObjectFactory declarations scoped to OrgInfo, while KPP and the other fields are plain strings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgInfo", namespace = "http://fsrar.ru/WEGAIS/ClientRef", propOrder = {"identity", "clientRegId", "fullName", "shortName", "inn", "kpp", "unp", "rnn", "address"})
public class OrgInfo {

    // Plain optional text elements: null omits them, and no nil can be expressed for these.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String identity;
    @XmlElement(name = "ClientRegId", namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String clientRegId;
    @XmlElement(name = "FullName", namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String fullName;
    @XmlElement(name = "ShortName", namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String shortName;
    // XmlElementRef with required false gives three states: a null field omits INN, a wrapper from
    // ObjectFactory.createOrgInfoINN(null) writes INN as nil, and a wrapper with text writes the
    // value.
    @XmlElementRef(name = "INN", namespace = "http://fsrar.ru/WEGAIS/ClientRef", type = JAXBElement.class, required = false)
    protected JAXBElement<String> inn;
    // KPP is a plain element, so null simply omits it, unlike the nillable INN before it and UNP
    // after it.
    @XmlElement(name = "KPP", namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected String kpp;
    // UNP and RNN follow the same three-state rule as INN, using the OrgInfo-scoped factory
    // methods.
    @XmlElementRef(name = "UNP", namespace = "http://fsrar.ru/WEGAIS/ClientRef", type = JAXBElement.class, required = false)
    protected JAXBElement<String> unp;
    @XmlElementRef(name = "RNN", namespace = "http://fsrar.ru/WEGAIS/ClientRef", type = JAXBElement.class, required = false)
    protected JAXBElement<String> rnn;
    // Uses the version 1 address type; an OrgAddressTypeV2 cannot be stored here.
    @XmlElement(name = "Address", namespace = "http://fsrar.ru/WEGAIS/ClientRef")
    protected OrgAddressTypeV1 address;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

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

    // Returns the wrapper, not the text. Callers unwrap with getValue() after checking that the
    // wrapper itself is not null, since an absent INN leaves it null.
    public JAXBElement<String> getINN() {
        return inn;
    }

    // Build the wrapper with ObjectFactory.createOrgInfoINN, so that its QName and OrgInfo scope
    // are the ones declared for this field.
    public void setINN(JAXBElement<String> value) {
        this.inn = value;
    }

    public String getKPP() {
        return kpp;
    }

    public void setKPP(String value) {
        this.kpp = value;
    }

    public JAXBElement<String> getUNP() {
        return unp;
    }

    public void setUNP(JAXBElement<String> value) {
        this.unp = value;
    }

    public JAXBElement<String> getRNN() {
        return rnn;
    }

    public void setRNN(JAXBElement<String> value) {
        this.rnn = value;
    }

    public OrgAddressTypeV1 getAddress() {
        return address;
    }

    public void setAddress(OrgAddressTypeV1 value) {
        this.address = value;
    }
}
