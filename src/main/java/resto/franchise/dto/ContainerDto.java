/*
 * Represents a store Container as a "container" XML element with its number, name, count, weights
 * and two flags, on top of the fields ReplicationEntityDto fills from the same entity. JAXB reads
 * and writes fields directly through the private no-arg constructor, so initializer values hold
 * for absent elements.
 */
package resto.franchise.dto;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Container;

@XmlRootElement(name = "container")
@XmlAccessorType(XmlAccessType.FIELD)
public class ContainerDto extends ReplicationEntityDto {

    @NotNull
    private String num = null;
    @NotNull
    private String name = null;
    @NotNull
    private BigDecimal count = null;
    @NotNull
    private BigDecimal minContainerWeight = null;
    @NotNull
    private BigDecimal maxContainerWeight = null;
    @NotNull
    private BigDecimal containerWeight = null;
    @NotNull
    private BigDecimal fullContainerWeight = null;
    private boolean backwardRecalculation = false;
    /**
     * An unmarshalled container without this element counts as used in front.
     */
    private boolean useInFront = true;

    @SuppressWarnings("UnusedDeclaration")
    private ContainerDto() {
    }

    public ContainerDto(@NotNull Container container) {
        // Passes the entity to the replication base before the container-specific fields are
        // copied.
        super(container);
        num = container.getNum();
        name = container.getName();
        count = container.getCount();
        minContainerWeight = container.getMinContainerWeight();
        maxContainerWeight = container.getMaxContainerWeight();
        containerWeight = container.getContainerWeight();
        fullContainerWeight = container.getFullContainerWeight();
        // Always false when built from an entity, since the container's value is not read. Only
        // unmarshalled XML can carry true.
        backwardRecalculation = false;
        useInFront = container.isUseInFront();
    }

    @NotNull
    public String getNum() {
        return num;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public BigDecimal getCount() {
        return count;
    }

    @NotNull
    public BigDecimal getMinContainerWeight() {
        return minContainerWeight;
    }

    @NotNull
    public BigDecimal getMaxContainerWeight() {
        return maxContainerWeight;
    }

    @NotNull
    public BigDecimal getContainerWeight() {
        return containerWeight;
    }

    @NotNull
    public BigDecimal getFullContainerWeight() {
        return fullContainerWeight;
    }

    public boolean isBackwardRecalculation() {
        return backwardRecalculation;
    }

    public boolean isUseInFront() {
        return useInFront;
    }
}
