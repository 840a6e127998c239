/*
 * EGAIS exchange format, version 4: the transport section of a waybill act.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds only the ChangeOwnership element of the version 4 act. A null value omits that element on
 * output.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransportActType", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4", propOrder = {"changeOwnership"})
public class TransportActType {

    // The nested object is stored and returned by reference.
    @XmlElement(name = "ChangeOwnership", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
    protected WbChangeOwnershipType changeOwnership;

    public WbChangeOwnershipType getChangeOwnership() {
        return changeOwnership;
    }

    public void setChangeOwnership(WbChangeOwnershipType value) {
        this.changeOwnership = value;
    }
}
