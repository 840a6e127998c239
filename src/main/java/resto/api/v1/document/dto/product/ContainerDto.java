/*
 * Describes a container for XML binding: an optional UUID, a name, a count, minimum and maximum
 * weights, its empty and full weights, and three flags. The protected no-argument constructor
 * seeds the defaults, and the setters or unmarshalling then fill the rest. The class only stores
 * and returns these values and never checks how the weights relate to each other.
 */
package resto.api.v1.document.dto.product;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;

@XmlAccessorType(XmlAccessType.NONE)
public class ContainerDto {
    /**
     * The constructor never assigns this field and setId accepts null, so a fresh instance has no
     * id.
     */
    @XmlElement
    @Nullable
    private UUID id;

    @XmlElement
    @NotNull
    private String name;

    @XmlElement
    @NotNull
    private BigDecimal count;

    @XmlElement
    @NotNull
    private BigDecimal minContainerWeight;

    @XmlElement
    @NotNull
    private BigDecimal maxContainerWeight;

    @XmlElement
    @NotNull
    private BigDecimal containerWeight;

    @XmlElement
    @NotNull
    private BigDecimal fullContainerWeight;

    @XmlElement
    private boolean backwardRecalculation;

    /**
     * Not set by the constructor, so it starts at Java's default of false.
     */
    @XmlElement
    private boolean deleted;

    @XmlElement
    private boolean useInFront;

    /**
     * Weight bounds start at zero and useInFront starts at true. If an input lacks those elements,
     * the unmarshalled object keeps these values.
     */
    @ConstructorWithoutArgs
    protected ContainerDto() {
        this.minContainerWeight = BigDecimal.ZERO;
        this.maxContainerWeight = BigDecimal.ZERO;
        // Explicitly false, which matches the field default.
        this.backwardRecalculation = false;
        // The only flag that starts as true.
        this.useInFront = true;
        // Name, count, containerWeight and fullContainerWeight start null and must be set before
        // their @NotNull getters are relied on.
        this.name = null;
        this.count = null;
        this.containerWeight = null;
        this.fullContainerWeight = null;
    }

    @Nullable
    public UUID getId() {
        return this.id;
    }

    @NotNull
    public String getName() {
        return this.name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public BigDecimal getCount() {
        return this.count;
    }

    @NotNull
    public BigDecimal getMinContainerWeight() {
        return this.minContainerWeight;
    }

    @NotNull
    public BigDecimal getMaxContainerWeight() {
        return this.maxContainerWeight;
    }

    public void setId(@Nullable UUID id) {
        this.id = id;
    }

    public void setMaxContainerWeight(@NotNull BigDecimal maxContainerWeight) {
        this.maxContainerWeight = maxContainerWeight;
    }

    @NotNull
    public BigDecimal getContainerWeight() {
        return this.containerWeight;
    }

    @NotNull
    public BigDecimal getFullContainerWeight() {
        return this.fullContainerWeight;
    }

    public void setCount(@NotNull BigDecimal count) {
        this.count = count;
    }

    public boolean isBackwardRecalculation() {
        return this.backwardRecalculation;
    }

    public void setMinContainerWeight(@NotNull BigDecimal minContainerWeight) {
        this.minContainerWeight = minContainerWeight;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public boolean isUseInFront() {
        return this.useInFront;
    }

    public void setContainerWeight(@NotNull BigDecimal containerWeight) {
        this.containerWeight = containerWeight;
    }

    public void setBackwardRecalculation(boolean backwardRecalculation) {
        this.backwardRecalculation = backwardRecalculation;
    }

    public void setFullContainerWeight(@NotNull BigDecimal fullContainerWeight) {
        this.fullContainerWeight = fullContainerWeight;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setUseInFront(boolean useInFront) {
        this.useInFront = useInFront;
    }
}
