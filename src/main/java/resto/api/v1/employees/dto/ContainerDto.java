/*
 * Holds a container's number, name, count, weights and flags as an XML-bound transfer object that
 * the nested mapper fills from a Container. The mapping runs only forward: createPrimary,
 * createSecondary and copyBackward all throw IllegalStateException. A caller therefore supplies an
 * existing ContainerDto and calls copyForward, which assigns every field. Fields left unset keep
 * their initializers, and these differ: the two limit weights start at zero, while name, count and
 * the other two weights start null.
 */
package resto.api.v1.employees.dto;

import java.math.BigDecimal;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.api.util.AbstractObjectsMapper;
import resto.back.store.Container;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultString;

@XmlAccessorType(XmlAccessType.NONE)
public class ContainerDto {
    @XmlElement
    @Nullable
    private UUID id;
    @DefaultString("")
    @XmlElement
    private String num;
    @XmlElement
    @NotNull
    private String name = null;
    @XmlElement
    @NotNull
    private BigDecimal count = null;
    /**
     * Starts at zero rather than null, so a DTO whose limits were never set still reports 0 for
     * both minimum and maximum.
     */
    @XmlElement
    @NotNull
    private BigDecimal minContainerWeight = BigDecimal.ZERO;
    @XmlElement
    @NotNull
    private BigDecimal maxContainerWeight = BigDecimal.ZERO;
    @XmlElement
    @NotNull
    private BigDecimal containerWeight = null;
    @XmlElement
    @NotNull
    private BigDecimal fullContainerWeight = null;
    /**
     * Never copied from the source: copyForward always writes false here.
     */
    @XmlElement
    private boolean backwardRecalculation = false;
    @XmlElement
    private boolean deleted = false;
    @XmlElement
    private boolean useInFront = true;

    /**
     * The only constructor, and it sets nothing, so each field keeps the initializer written at
     * its declaration.
     */
    @ConstructorWithoutArgs
    protected ContainerDto() {
    }

    @Nullable
    public UUID getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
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

    public void setId(@Nullable UUID id) {
        this.id = id;
    }

    public void setMaxContainerWeight(@NotNull BigDecimal maxContainerWeight) {
        this.maxContainerWeight = maxContainerWeight;
    }

    @NotNull
    public BigDecimal getContainerWeight() {
        return containerWeight;
    }

    @NotNull
    public BigDecimal getFullContainerWeight() {
        return fullContainerWeight;
    }

    public void setCount(@NotNull BigDecimal count) {
        this.count = count;
    }

    public boolean isBackwardRecalculation() {
        return backwardRecalculation;
    }

    public void setMinContainerWeight(@NotNull BigDecimal minContainerWeight) {
        this.minContainerWeight = minContainerWeight;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isUseInFront() {
        return useInFront;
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


    public void setNum(String num) {
        this.num = num;
    }
    public String getNum() {
        return num;
    }

    public static class ContainerDtoMapper extends AbstractObjectsMapper<Container, ContainerDto> {

        @NotNull
        @Override
        public Container createPrimary() {
            throw new IllegalStateException();
        }

        @NotNull
        @Override
        public ContainerDto createSecondary() {
            throw new IllegalStateException();
        }

        @Override
        public void copyForward(@NotNull Container src, @NotNull ContainerDto destination) {
            // Every DTO field is assigned below, so a reused destination is fully overwritten. For
            // instance, one that held backwardRecalculation true and an old name comes out with
            // false and the source's name.
            destination.setNum(src.getNum());
            destination.setContainerWeight(src.getContainerWeight());
            destination.setBackwardRecalculation(false);
            destination.setCount(src.getCount());
            destination.setDeleted(src.isDeleted());
            destination.setFullContainerWeight(src.getFullContainerWeight());
            // The source id is dereferenced without a check, so a Container whose getId returns
            // null makes this throw NullPointerException.
            destination.setId(src.getId().toUUID());
            destination.setMaxContainerWeight(src.getMaxContainerWeight());
            destination.setMinContainerWeight(src.getMinContainerWeight());
            destination.setName(src.getName());
            destination.setUseInFront(src.isUseInFront());
        }

        @Override
        public void copyBackward(@NotNull ContainerDto src, @NotNull Container dest) {
            throw new IllegalStateException();
        }
    }
}
