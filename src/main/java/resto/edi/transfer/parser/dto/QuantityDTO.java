/*
 * Kontur EDI message format: a quantity with its unit of measure.
 */
package resto.edi.transfer.parser.dto;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * propOrder is empty because the type has no child elements. The unit comes from the unitOfMeasure
 * attribute and the number from the element's own text, so an element holding 12.500 gives value
 * 12.500.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QuantityDTO", propOrder = {})
public class QuantityDTO {

    @XmlAttribute(name = "unitOfMeasure")
    protected MeasureUnitDTO unitOfMeasure;
    // BigDecimal keeps the scale written in the XML, so 12.500 and 12.5 are not equal under
    // equals, and only compareTo treats them as the same.
    @XmlValue
    protected BigDecimal value;

    public MeasureUnitDTO getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public void setUnitOfMeasure(MeasureUnitDTO value) {
        this.unitOfMeasure = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }
}
