/*
 * EGAIS exchange format, version 4: the transport section of a waybill, with the transport kind,
 * the vehicle number and the change of ownership.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds the transport section of the TTNSingle_v4 namespace with twelve elements. Unlike the v2
 * and v3 types there is no TRAN_CAR. ChangeOwnership, TRANSPORT_TYPE and TRANSPORT_REGNUMBER come
 * right after TRAN_TYPE and before TRAN_COMPANY, in that order, as propOrder fixes. Access is by
 * field, so JAXB ignores the accessors. Every field is null until set, and null ones are left out
 * on output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransportTypeV4", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4", propOrder = {"trantype", "changeOwnership", "transporttype", "transportregnumber", "trancompany", "trantrailer", "trancustomer", "trandriver", "tranloadpoint", "tranunloadpoint", "tranredirect", "tranforwarder"})
public class TransportTypeV4 {

    @XmlElement(name = "TRAN_TYPE", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String trantype;
    // Unlike the string fields, this holds an object whose own binding produces the nested
    // ChangeOwnership content. The getter returns that same instance, so changes made through it
    // alter this transport section.
    @XmlElement(name = "ChangeOwnership", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected WbChangeOwnershipTypeV4 changeOwnership;
    // Typed as WbCTransportType rather than String, so its XML form is decided by that type's own
    // binding, not by this class.
    @XmlElement(name = "TRANSPORT_TYPE", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected WbCTransportType transporttype;
    // Sits directly after TRANSPORT_TYPE in the element order. It is a plain string with no format
    // check.
    @XmlElement(name = "TRANSPORT_REGNUMBER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String transportregnumber;
    // From here on the element names match the v2 and v3 types. They are in the v4 namespace,
    // however, so elements from the older namespaces are not bound to these fields.
    @XmlElement(name = "TRAN_COMPANY", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String trancompany;
    @XmlElement(name = "TRAN_TRAILER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String trantrailer;
    @XmlElement(name = "TRAN_CUSTOMER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String trancustomer;
    @XmlElement(name = "TRAN_DRIVER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String trandriver;
    @XmlElement(name = "TRAN_LOADPOINT", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String tranloadpoint;
    @XmlElement(name = "TRAN_UNLOADPOINT", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String tranunloadpoint;
    @XmlElement(name = "TRAN_REDIRECT", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String tranredirect;
    @XmlElement(name = "TRAN_FORWARDER", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v4")
    protected String tranforwarder;

    // The accessors assign and return the field reference unchanged. Setting null drops the
    // element from the next marshalled document.
    public String getTRANTYPE() {
        return trantype;
    }

    public void setTRANTYPE(String value) {
        this.trantype = value;
    }

    public WbChangeOwnershipTypeV4 getChangeOwnership() {
        return changeOwnership;
    }

    public void setChangeOwnership(WbChangeOwnershipTypeV4 value) {
        this.changeOwnership = value;
    }

    // The accessor name drops the underscore of TRANSPORT_TYPE while the field name is lower case.
    // Only the annotation decides the XML name.
    public WbCTransportType getTRANSPORTTYPE() {
        return transporttype;
    }

    public void setTRANSPORTTYPE(WbCTransportType value) {
        this.transporttype = value;
    }

    public String getTRANSPORTREGNUMBER() {
        return transportregnumber;
    }

    public void setTRANSPORTREGNUMBER(String value) {
        this.transportregnumber = value;
    }

    public String getTRANCOMPANY() {
        return trancompany;
    }

    public void setTRANCOMPANY(String value) {
        this.trancompany = value;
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

    public void setTRANFORWARDER(String value) {
        this.tranforwarder = value;
    }
}
