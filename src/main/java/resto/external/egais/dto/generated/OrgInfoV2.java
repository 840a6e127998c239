/*
 * EGAIS exchange format, version 2: an organization, given as one of its four legal forms.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access binds the four fields directly, and propOrder fixes the marshalled order UL, FL,
 * FO, TS; it mirrors OrgInfoReplyV2, sharing FOType but using ULType, FLType and TSType in place
 * of the reply types.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgInfoV2", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {"ul", "fl", "fo", "ts"})
public class OrgInfoV2 {

    @XmlElement(name = "UL", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected ULType ul;
    @XmlElement(name = "FL", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected FLType fl;
    @XmlElement(name = "FO", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected FOType fo;
    @XmlElement(name = "TS", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected TSType ts;

    // Null means UL was absent; each setter changes only its own field, so any mix of the four
    // forms can be set at the same time.
    public ULType getUL() {
        return ul;
    }

    public void setUL(ULType value) {
        this.ul = value;
    }

    public FLType getFL() {
        return fl;
    }

    public void setFL(FLType value) {
        this.fl = value;
    }

    public FOType getFO() {
        return fo;
    }

    public void setFO(FOType value) {
        this.fo = value;
    }

    public TSType getTS() {
        return ts;
    }

    public void setTS(TSType value) {
        this.ts = value;
    }
}
