/*
 * EGAIS exchange format: the form 2 reference of a version 3 write-off line.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds one InformF2 element in the ActWriteOff_v3 namespace. Its type, InformF2TypeItem, is
 * shared with InformF1F2V4 and InformF2Type, so a value read from one can be set on another
 * without conversion.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformF1F2V3", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3", propOrder = {"informF2"})
public class InformF1F2V3 {

    @XmlElement(name = "InformF2", namespace = "http://fsrar.ru/WEGAIS/ActWriteOff_v3")
    protected InformF2TypeItem informF2;

    public InformF2TypeItem getInformF2() {
        return informF2;
    }

    public void setInformF2(InformF2TypeItem value) {
        this.informF2 = value;
    }
}
