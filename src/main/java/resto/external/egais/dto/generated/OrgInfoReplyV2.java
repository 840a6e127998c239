/*
 * EGAIS exchange format, version 2: an organization in directory replies, given as one of its
 * four legal forms.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Bound through fields, so JAXB reads and writes ul, fl, fo and ts directly and the accessors
 * below serve application code only; propOrder makes marshalled output list UL, FL, FO and TS in
 * that order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgInfoReplyV2", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {"ul", "fl", "fo", "ts"})
public class OrgInfoReplyV2 {

    @XmlElement(name = "UL", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected ULReplyType ul;
    @XmlElement(name = "FL", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected FLReplyType fl;
    @XmlElement(name = "FO", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected FOType fo;
    @XmlElement(name = "TS", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected TSReplyType ts;

    // Returns null when the UL element was absent from the parsed reply; each setter changes only
    // its own field, so any mix of the four can be present at once and callers check each for
    // null.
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

    public FOType getFO() {
        return fo;
    }

    public void setFO(FOType value) {
        this.fo = value;
    }

    public TSReplyType getTS() {
        return ts;
    }

    public void setTS(TSReplyType value) {
        this.ts = value;
    }
}
