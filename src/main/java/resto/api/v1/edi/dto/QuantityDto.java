/*
 * Quantity of an EDI order line: the amount in the measure unit and, for packed goods, the container
 * and the number of containers.
 */
package resto.api.v1.edi.dto;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Holds the quantity of an EDI order line for JAXB, which reads and writes the four private fields
 * directly because access is by field. The getters and setters only pass values through, with no
 * check or conversion. Any field may stay null, and nothing here ties quantity to
 * containerQuantity or requires a container when a count of containers is given.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class QuantityDto {

    @XmlElement
    private BigDecimal quantity;

    @XmlElement
    private MeasureUnitDto measureUnit;

    @XmlElement
    private ContainerDto container;

    @XmlElement
    private BigDecimal containerQuantity;

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public MeasureUnitDto getMeasureUnit() {
        return measureUnit;
    }

    public void setMeasureUnit(MeasureUnitDto measureUnit) {
        this.measureUnit = measureUnit;
    }

    public ContainerDto getContainer() {
        return container;
    }

    public void setContainer(ContainerDto container) {
        this.container = container;
    }

    public BigDecimal getContainerQuantity() {
        return containerQuantity;
    }

    public void setContainerQuantity(BigDecimal containerQuantity) {
        this.containerQuantity = containerQuantity;
    }

    @Override
    public String toString() {
        // Guava's helper prints every field by name, nulls included, for example
        // QuantityDto{quantity=2, measureUnit=null, container=null, containerQuantity=null}; it is
        // for logs and plays no part in the XML.
        return MoreObjects.toStringHelper(this)
                .add("quantity", quantity)
                .add("measureUnit", measureUnit)
                .add("container", container)
                .add("containerQuantity", containerQuantity)
                .toString();
    }
}
