/*
 * EGAIS exchange format: one named query parameter.
 */
package resto.external.egais.dto.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds Name and Value as sibling elements in the QueryParameters namespace, written in that
 * order; both are plain strings with no conversion, so a numeric or date value travels as text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Parameter", namespace = "http://fsrar.ru/WEGAIS/QueryParameters", propOrder = {"name", "value"})
public class Parameter {

    @XmlElement(name = "Name", namespace = "http://fsrar.ru/WEGAIS/QueryParameters")
    protected String name;
    @XmlElement(name = "Value", namespace = "http://fsrar.ru/WEGAIS/QueryParameters")
    protected String value;

    public String getName() {
        return name;
    }

    // The argument is named value but it sets the name field.
    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
