/*
 * EGAIS exchange format: the form 2 id (and marks) given to one waybill line.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Written as Identity, InformF2RegId, then MarkInfo, in the TTNInformF2Reg namespace; any of the
 * three may be absent and then reads back as null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformF2PositionType", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg", propOrder = {"identity", "informF2RegId", "markInfo"})
public class InformF2PositionType {

    // Kept as text, so any comparison with other identities is by string: "1" and "01" are
    // different.
    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
    protected String identity;
    @XmlElement(name = "InformF2RegId", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
    protected String informF2RegId;
    // Optional: when MarkInfo is absent this stays null, so code that walks the marks must check
    // it before use.
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/TTNInformF2Reg")
    protected MarkInfoTypeBC markInfo;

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

    public MarkInfoTypeBC getMarkInfo() {
        return markInfo;
    }

    public void setMarkInfo(MarkInfoTypeBC value) {
        this.markInfo = value;
    }
}
