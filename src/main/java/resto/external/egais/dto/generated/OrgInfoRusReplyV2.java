/*
 * EGAIS exchange format, version 2: a Russian organization in directory replies.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binds ul and fl directly, and propOrder writes UL before FL; the element names and
 * namespace match OrgInfoReplyV2, which adds FO and TS after them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgInfoRusReplyV2", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {"ul", "fl"})
public class OrgInfoRusReplyV2 {

    @XmlElement(name = "UL", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected ULReplyType ul;
    @XmlElement(name = "FL", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected FLReplyType fl;

    // Each getter returns null when its element was missing, and a null field is left out of the
    // XML on marshalling.
    public ULReplyType getUL() {
        return ul;
    }

    public void setUL(ULReplyType value) {
        this.ul = value;
    }

    public FLReplyType getFL() {
        return fl;
    }

    public void setFL(FLReplyType value) {
        this.fl = value;
    }
}
