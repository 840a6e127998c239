/*
 * EGAIS exchange format: the owner (sender) of a document envelope, by FSRAR id.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds only the FSRAR_ID element. Under field access its XML name comes from the annotation, not
 * from the getFSRARID accessor, and a null id leaves the element out when marshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SenderInfo", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", propOrder = {"fsrarid"})
public class SenderInfo {

    @XmlElement(name = "FSRAR_ID", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected String fsrarid;

    public String getFSRARID() {
        return fsrarid;
    }

    public void setFSRARID(String value) {
        this.fsrarid = value;
    }
}
