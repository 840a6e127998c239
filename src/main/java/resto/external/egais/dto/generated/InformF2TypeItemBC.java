/*
 * EGAIS exchange format: one form 2 registration id with the excise marks of the line.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder writes F2RegId before MarkInfo, so swapping the two entries changes the element order
 * JAXB produces.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformF2TypeItemBC", namespace = "http://fsrar.ru/WEGAIS/CommonV3", propOrder = {"f2RegId", "markInfo"})
public class InformF2TypeItemBC {

    @XmlElement(name = "F2RegId", namespace = "http://fsrar.ru/WEGAIS/CommonV3")
    protected String f2RegId;
    // Points to the box-by-box mark structure. When null, the MarkInfo element is omitted; when
    // set, its boxpos list is marshalled nested inside it.
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/CommonV3")
    protected MarkInfoTypeBC markInfo;

    public String getF2RegId() {
        return f2RegId;
    }

    public void setF2RegId(String value) {
        this.f2RegId = value;
    }

    public MarkInfoTypeBC getMarkInfo() {
        return markInfo;
    }

    // Stores the object as given, so changes made later through the caller's reference show up in
    // this item.
    public void setMarkInfo(MarkInfoTypeBC value) {
        this.markInfo = value;
    }
}
