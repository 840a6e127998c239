/*
 * EGAIS exchange format, version 1: the form A (certificate) reference of a waybill line.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds one RegId string in the TTNSingle namespace. A missing element leaves regId null, and a
 * null regId omits the element on output, so an absent certificate reference raises no error.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformAType", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", propOrder = {"regId"})
public class InformAType {

    @XmlElement(name = "RegId", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String regId;

    public String getRegId() {
        return regId;
    }

    public void setRegId(String value) {
        this.regId = value;
    }
}
