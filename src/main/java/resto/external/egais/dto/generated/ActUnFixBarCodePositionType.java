/*
 * EGAIS exchange format: a line of an act unfixing excise marks: the form 2 id and the marks.
 */
package resto.external.egais.dto.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds one unfix act line to XML through JAXB field access: the marshaller reads and writes the
 * fields directly, not through the accessors, and emits them as qualified elements in the order
 * identity, form 2 id, marks.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActUnFixBarCodePositionType", namespace = "http://fsrar.ru/WEGAIS/ActUnFixBarCode", propOrder = {"identity", "inform2RegId", "markInfo"})
public class ActUnFixBarCodePositionType {

    @XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActUnFixBarCode")
    protected String identity;
    @XmlElement(name = "Inform2RegId", namespace = "http://fsrar.ru/WEGAIS/ActUnFixBarCode")
    protected String inform2RegId;
    @XmlElement(name = "MarkInfo", namespace = "http://fsrar.ru/WEGAIS/ActUnFixBarCode")
    protected List<AMCforDocType> markInfo;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String value) {
        this.identity = value;
    }

    public String getInform2RegId() {
        return inform2RegId;
    }

    public void setInform2RegId(String value) {
        this.inform2RegId = value;
    }

    public List<AMCforDocType> getMarkInfo() {
        // Creates the list on first access, so the getter never returns null and callers can add
        // to the live list it returns. A list that is null or empty writes no MarkInfo elements.
        if (markInfo == null) {
            markInfo = new ArrayList<>();
        }
        return markInfo;
    }
}
