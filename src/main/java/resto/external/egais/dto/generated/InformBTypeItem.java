/*
 * EGAIS exchange format, version 1: one form B registration id.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the leaf of the form B reference chain under InformBType; the single BRegId text is kept
 * as given, with no trimming or validation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InformBTypeItem", namespace = "http://fsrar.ru/WEGAIS/TTNSingle", propOrder = {"bRegId"})
public class InformBTypeItem {

    // The field bRegId pairs with getBRegId and setBRegId. JAXB binds the field by the element
    // name BRegId, so the casing of the accessors has no effect on the XML.
    @XmlElement(name = "BRegId", namespace = "http://fsrar.ru/WEGAIS/TTNSingle")
    protected String bRegId;

    public String getBRegId() {
        return bRegId;
    }

    public void setBRegId(String value) {
        this.bRegId = value;
    }
}
