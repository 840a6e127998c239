/*
 * EGAIS exchange format, version 2: the transport section of a waybill.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds the TransportTypeV2 complex type of the TTNSingle_v2 namespace with field access, so JAXB
 * reads and writes the protected fields directly and never calls the getters or setters below.
 * propOrder fixes the order of the ten child elements on output, TRAN_TYPE first and
 * TRAN_FORWARDER last. JAXB also rejects the class when building a context if a bound field is
 * left out of that list or a listed name has no field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransportTypeV2", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2", propOrder = {"trantype", "trancompany", "trancar", "trantrailer", "trancustomer", "trandriver", "tranloadpoint", "tranunloadpoint", "tranredirect", "tranforwarder"})
public class TransportTypeV2 {

    // The XML element name comes from the annotation, not the field. In XML it is TRAN_TYPE, in
    // Java it is trantype, and the accessors use TRANTYPE.
    @XmlElement(name = "TRAN_TYPE", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String trantype;
    @XmlElement(name = "TRAN_COMPANY", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String trancompany;
    @XmlElement(name = "TRAN_CAR", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String trancar;
    @XmlElement(name = "TRAN_TRAILER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String trantrailer;
    @XmlElement(name = "TRAN_CUSTOMER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String trancustomer;
    @XmlElement(name = "TRAN_DRIVER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String trandriver;
    @XmlElement(name = "TRAN_LOADPOINT", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String tranloadpoint;
    @XmlElement(name = "TRAN_UNLOADPOINT", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String tranunloadpoint;
    @XmlElement(name = "TRAN_REDIRECT", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String tranredirect;
    // Every field is a plain String with no default, so each stays null until it is set or
    // unmarshalled. A null field is written as no element at all, not as an empty one.
    @XmlElement(name = "TRAN_FORWARDER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String tranforwarder;

    // The getters and setters only pass the reference through, with no trimming and no length or
    // format check. Any validation of these values has to happen in the calling code.
    public String getTRANTYPE() {
        return trantype;
    }

    public void setTRANTYPE(String value) {
        this.trantype = value;
    }

    public String getTRANCOMPANY() {
        return trancompany;
    }

    public void setTRANCOMPANY(String value) {
        this.trancompany = value;
    }

    public String getTRANCAR() {
        return trancar;
    }

    public void setTRANCAR(String value) {
        this.trancar = value;
    }

    public String getTRANTRAILER() {
        return trantrailer;
    }

    public void setTRANTRAILER(String value) {
        this.trantrailer = value;
    }

    public String getTRANCUSTOMER() {
        return trancustomer;
    }

    public void setTRANCUSTOMER(String value) {
        this.trancustomer = value;
    }

    public String getTRANDRIVER() {
        return trandriver;
    }

    public void setTRANDRIVER(String value) {
        this.trandriver = value;
    }

    public String getTRANLOADPOINT() {
        return tranloadpoint;
    }

    public void setTRANLOADPOINT(String value) {
        this.tranloadpoint = value;
    }

    public String getTRANUNLOADPOINT() {
        return tranunloadpoint;
    }

    public void setTRANUNLOADPOINT(String value) {
        this.tranunloadpoint = value;
    }

    public String getTRANREDIRECT() {
        return tranredirect;
    }

    public void setTRANREDIRECT(String value) {
        this.tranredirect = value;
    }

    public String getTRANFORWARDER() {
        return tranforwarder;
    }

    // Setting null here removes TRAN_FORWARDER from the next marshalled output. An empty string
    // still writes an empty element.
    public void setTRANFORWARDER(String value) {
        this.tranforwarder = value;
    }
}
