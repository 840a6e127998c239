/*
 * EGAIS exchange format, version 4: the accepted quantity and marks of a waybill line.
 */
package resto.external.egais.dto.generated;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Same elements and order as PositionTypeActV3 in the ActTTNSingle_v4 namespace; the two classes
 * are separate types with no shared parent shown, so moving data between them means copying field
 * by field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionTypeActV4", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4", propOrder = {"identity", "informF2RegId", "realQuantity", "markInfo"})
public class PositionTypeActV4 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
    protected String identity;
    @XmlElement(name = "InformF2RegId", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
    protected String informF2RegId;
    // Exact decimal quantity; a value parsed from 12.0 keeps scale 1, so equals() treats it as
    // different from 12 while compareTo() reports them equal.
    @XmlElement(name = "RealQuantity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
    protected BigDecimal realQuantity;
    // Null leaves MarkInfo out; the object is held by reference, so it is shared with whoever
    // passed it to setMarkInfo.
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle_v4")
    protected AMCforDocType markInfo;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public String getInformF2RegId() {
        return informF2RegId;
    }

    public void setInformF2RegId(String value) {
        this.informF2RegId = value;
    }

    public BigDecimal getRealQuantity() {
        return realQuantity;
    }

    public void setRealQuantity(BigDecimal value) {
        this.realQuantity = value;
    }

    public AMCforDocType getMarkInfo() {
        return markInfo;
    }

    public void setMarkInfo(AMCforDocType value) {
        this.markInfo = value;
    }
}
