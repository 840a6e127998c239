/*
 * EGAIS exchange format, version 1: the form B id given to one waybill line.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Pairs a line's Identity with its InformBRegId in the TTNInformBReg namespace, written in that
 * order. Both are plain strings and nothing checks their format.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformBPositionType", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg", propOrder = {"identity", "informBRegId"})
public class InformBPositionType {

    // Identity is kept as text rather than a number, so any code that matches it against other
    // values compares strings: "1" and "01" are different values.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
    protected String identity;
    @XmlElement(name = "InformBRegId", namespace = "http://fsrar.ru/WEGAIS/TTNInformBReg")
    protected String informBRegId;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public String getInformBRegId() {
        return informBRegId;
    }

    public void setInformBRegId(String value) {
        this.informBRegId = value;
    }
}
