/*
 * EGAIS exchange format, version 1: the accepted quantity of a waybill line.
 */
package resto.external.egais.dto.generated;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binds identity, informBRegId and realQuantity directly and writes them in that
 * order under the ActTTNSingle namespace; PositionTypeActV2 keeps the same shape but renames the
 * middle element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PositionTypeActV1", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle", propOrder = {"identity", "informBRegId", "realQuantity"})
public class PositionTypeActV1 {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
    protected String identity;
    @XmlElement(name = "InformBRegId", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
    protected String informBRegId;
    // BigDecimal keeps the decimal digits as written in the XML, so a quantity such as 1.500 is
    // not rounded through floating point; it parses to scale 3 and is written back the same way.
    @XmlElement(name = "RealQuantity", namespace = "http://fsrar.ru/WEGAIS/ActTTNSingle")
    protected BigDecimal realQuantity;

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

    public BigDecimal getRealQuantity() {
        return realQuantity;
    }

    public void setRealQuantity(BigDecimal value) {
        this.realQuantity = value;
    }
}
