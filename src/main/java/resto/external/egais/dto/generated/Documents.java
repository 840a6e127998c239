/*
 * EGAIS exchange format: the envelope every document sent to or received from the UTM comes in -
 * the owner (FSRAR id) and the document body.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads and writes the protected fields directly, so the getters and
 * setters below serve only application code. propOrder makes Owner come before Document when
 * marshalled. The root element annotation lets an instance be marshalled on its own.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Documents", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01", propOrder = {"owner", "document"})
@XmlRootElement(name = "Documents", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
public class Documents {

    // Marshalled as an unqualified Version attribute on the root element, not as a child element;
    // a null value leaves the attribute out.
    @XmlAttribute(name = "Version")
    protected String version;
    // An element missing from the input unmarshals to null here, and so does Document below, so
    // readers must check both fields before using them.
    @XmlElement(name = "Owner", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected SenderInfo owner;
    @XmlElement(name = "Document", namespace = "http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01")
    protected DocBody document;

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public SenderInfo getOwner() {
        return owner;
    }

    public void setOwner(SenderInfo value) {
        this.owner = value;
    }

    public DocBody getDocument() {
        return document;
    }

    public void setDocument(DocBody value) {
        this.document = value;
    }
}
