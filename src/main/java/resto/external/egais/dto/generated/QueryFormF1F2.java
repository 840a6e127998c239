/*
 * EGAIS exchange format: a request for a form 1 (certificate) by its registration id.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The marshalled body holds a single FormRegId element in the QueryFormF1F2 namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryFormF1F2", namespace = "http://fsrar.ru/WEGAIS/QueryFormF1F2", propOrder = {"formRegId"})
public class QueryFormF1F2 {

    // If this is left null, the FormRegId element is omitted rather than written empty, so the
    // request carries no id.
    @XmlElement(name = "FormRegId", namespace = "http://fsrar.ru/WEGAIS/QueryFormF1F2")
    protected String formRegId;

    public String getFormRegId() {
        return formRegId;
    }

    public void setFormRegId(String value) {
        this.formRegId = value;
    }
}
