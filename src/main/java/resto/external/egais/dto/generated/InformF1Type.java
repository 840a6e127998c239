/*
 * EGAIS exchange format, version 2: the form 1 (certificate) reference of a waybill line.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The version 2 counterpart of InformAType, holding the same single RegId string but bound under
 * TTNSingle_v2. The two classes share no type, so moving a reference between versions means
 * copying the string.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformF1Type", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2", propOrder = {"regId"})
public class InformF1Type {

    @XmlElement(name = "RegId", namespace = "http://fsrar.ru/WEGAIS/TTNSingle_v2")
    protected String regId;

    public String getRegId() {
        return regId;
    }

    public void setRegId(String value) {
        this.regId = value;
    }
}
