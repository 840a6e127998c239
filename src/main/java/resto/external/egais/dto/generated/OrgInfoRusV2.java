/*
 * EGAIS exchange format, version 2: a Russian organization (legal entity or sole proprietor).
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Same element names and order as OrgInfoRusReplyV2, but the fields hold ULType and FLType rather
 * than the reply types.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrgInfoRusV2", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2", propOrder = {"ul", "fl"})
public class OrgInfoRusV2 {

    @XmlElement(name = "UL", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected ULType ul;
    @XmlElement(name = "FL", namespace = "http://fsrar.ru/WEGAIS/ClientRef_v2")
    protected FLType fl;

    public ULType getUL() {
        return ul;
    }

    // Stores the given reference as is, so later changes to that object show up here; passing null
    // removes UL from marshalled output.
    public void setUL(ULType value) {
        this.ul = value;
    }

    public FLType getFL() {
        return fl;
    }

    public void setFL(FLType value) {
        this.fl = value;
    }
}
