/*
 * Carries one product container between the API and the store layer: its identity, number and
 * name, count, weight bounds, tare and full weight, and flags. An instance is filled either field
 * by field by Jackson or copied from a Container entity by the second constructor. Getters and
 * setters only read and write the fields, with no checks between them.
 */
package resto.api.v2.entities.product.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Container;
import resto.db.DefaultString;
import resto.db.Guid;

/**
 * Jackson binds the private fields directly and ignores the accessors, so a field's name is its
 * JSON property name and setter code never runs during deserialization.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class ContainerDto {

    @Nullable
    private UUID id;
    @DefaultString("")
    private String num;
    @NotNull
    private String name;
    @NotNull
    private BigDecimal count;
    /**
     * Both weight bounds start at zero, so they are non-null even when the JSON omits them; count,
     * containerWeight and fullContainerWeight have no initial value and stay null until JSON or a
     * setter fills them.
     */
    @NotNull
    private BigDecimal minContainerWeight = BigDecimal.ZERO;
    @NotNull
    private BigDecimal maxContainerWeight = BigDecimal.ZERO;
    @NotNull
    private BigDecimal containerWeight;
    @NotNull
    private BigDecimal fullContainerWeight;
    /**
     * Starts false and is never taken from the entity, so only incoming JSON or the setter can
     * make it true.
     */
    private boolean backwardRecalculation = false;
    private boolean deleted;
    /**
     * Defaults to true, so a payload without this property yields a container flagged for front
     * use.
     */
    private boolean useInFront = true;

    //empty constructor
    public ContainerDto() {
    }

    /**
     * Copies each value from the entity; the id goes through Guid.toUuidNullable, so it may be
     * null, which the id field allows.
     */
    public ContainerDto(@NotNull Container container) {
        id = Guid.toUuidNullable(container);
        num = container.getNum();
        name = container.getName();
        count = container.getCount();
        minContainerWeight = container.getMinContainerWeight();
        maxContainerWeight = container.getMaxContainerWeight();
        containerWeight = container.getContainerWeight();
        fullContainerWeight = container.getFullContainerWeight();
        // Set explicitly, because the Container entity has no matching value to copy.
        backwardRecalculation = false;
        deleted = container.isDeleted();
        useInFront = container.isUseInFront();
    }

    @Nullable
    public UUID getId() {
        return id;
    }

    public void setId(@Nullable UUID id) {
        this.id = id;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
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

    public void setCount(@NotNull BigDecimal count) {
        this.count = count;
    }

    @NotNull
    public BigDecimal getMinContainerWeight() {
        return minContainerWeight;
    }

    public void setMinContainerWeight(@NotNull BigDecimal minContainerWeight) {
        this.minContainerWeight = minContainerWeight;
    }

    @NotNull
    public BigDecimal getMaxContainerWeight() {
        return maxContainerWeight;
    }

    public void setMaxContainerWeight(@NotNull BigDecimal maxContainerWeight) {
        this.maxContainerWeight = maxContainerWeight;
    }

    @NotNull
    public BigDecimal getContainerWeight() {
        return containerWeight;
    }

    public void setContainerWeight(@NotNull BigDecimal containerWeight) {
        this.containerWeight = containerWeight;
    }

    @NotNull
    public BigDecimal getFullContainerWeight() {
        return fullContainerWeight;
    }

    public void setFullContainerWeight(@NotNull BigDecimal fullContainerWeight) {
        this.fullContainerWeight = fullContainerWeight;
    }

    public boolean isBackwardRecalculation() {
        return backwardRecalculation;
    }

    public void setBackwardRecalculation(boolean backwardRecalculation) {
        this.backwardRecalculation = backwardRecalculation;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isUseInFront() {
        return useInFront;
    }

    public void setUseInFront(boolean useInFront) {
        this.useInFront = useInFront;
    }
}
