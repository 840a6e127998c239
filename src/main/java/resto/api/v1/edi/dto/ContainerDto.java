/*
 * Container (packing) of an EDI order line: its code, name and the amount of the product in one
 * container.
 */
package resto.api.v1.edi.dto;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Field access makes JAXB read and write the three private fields directly, so the getters and
 * setters serve Java callers only; each field becomes an element named after it, and a null field
 * is left out of the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ContainerDto {

    @XmlElement
    private String internalCode;

    @XmlElement
    private String name;

    /**
     * A BigDecimal keeps the scale it was given, so 2.5 and 2.50 print differently and are not
     * equal under equals, though compareTo finds them equal.
     */
    @XmlElement
    private BigDecimal quantity;

    public String getInternalCode() {
        return internalCode;
    }

    public void setInternalCode(String internalCode) {
        this.internalCode = internalCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        // Guava prints ContainerDto{internalCode=..., name=..., quantity=...}, with null fields
        // shown as null, which keeps logs readable.
        return MoreObjects.toStringHelper(this)
                .add("internalCode", internalCode)
                .add("name", name)
                .add("quantity", quantity)
                .toString();
    }
}
