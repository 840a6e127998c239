/*
 * EGAIS exchange format: one form 2 registration id.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access JAXB binds the protected field directly, so the getter and setter serve Java
 * callers only, and renaming them does not change the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformF2TypeItem", namespace = "http://fsrar.ru/WEGAIS/CommonV3", propOrder = {"f2RegId"})
public class InformF2TypeItem {

    // A null value leaves F2RegId out of the marshalled XML entirely rather than writing an empty
    // element.
    @XmlElement(name = "F2RegId", namespace = "http://fsrar.ru/WEGAIS/CommonV3")
    protected String f2RegId;

    public String getF2RegId() {
        return f2RegId;
    }

    public void setF2RegId(String value) {
        this.f2RegId = value;
    }
}
