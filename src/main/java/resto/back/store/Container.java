/*
 * Describes a container as a replicatable entity: a number, name and count, four weight values,
 * deleted and useInFront flags, and three franchise identifiers exposed to XML as uniqueId,
 * originalId and masterId. The annotated stored defaults match the field initializers: empty num,
 * zero minimum and maximum weight, and useInFront true. Equality and hashing cover the id and
 * every stored field, and they compare the BigDecimal values through DecimalUtils instead of
 * BigDecimal.equals. toStringOverride appends num, name and deleted to the parent's text.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Entity;
import resto.db.Guid;
import resto.franchise.FranchiseReplicatableEntity;
import resto.utils.DecimalUtils;

/**
 * Контейнер
 */
@DataClassEntityField
@SuppressWarnings("ALL")
public class Container extends Entity implements FranchiseReplicatableEntity {

    /**
     * The initializer and the stored default are both the empty string, so num is never null on a
     * container built by the no-arg constructor.
     */
    @DefaultString("")
    @NotNull
    @org.jetbrains.annotations.NotNull
    String num = "";

    @NotNull
    @org.jetbrains.annotations.NotNull
    String name;

    /**
     * name and count have neither an initializer nor a stored default; the no-arg constructor sets
     * both to null, and only the full constructor or the setters fill them.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    BigDecimal count;

    /**
     * minContainerWeight and maxContainerWeight start at zero. Nothing in this class checks that
     * the minimum does not exceed the maximum or that containerWeight lies between them.
     */
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    BigDecimal minContainerWeight = BigDecimal.ZERO;

    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    BigDecimal maxContainerWeight = BigDecimal.ZERO;

    /**
     * containerWeight and fullContainerWeight have no default, unlike the minimum and maximum, so
     * they remain null until the full constructor or a setter assigns them.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    BigDecimal containerWeight;

    @NotNull
    @org.jetbrains.annotations.NotNull
    BigDecimal fullContainerWeight;

    /**
     * isDeleted returns this flag, and it takes part in equals, hashCode and the toString text.
     */
    @DefaultBool(false)
    private boolean deleted;

    @DefaultBool(true)
    private boolean useInFront = true;

    @DefaultNull
    @XmlElement(name = "uniqueId")
    private Guid franchiseUniqueId;

    /**
     * The deprecated original id still takes part in equals and hashCode, so two containers that
     * differ only here are not equal.
     */
    @Deprecated
    @DefaultNull
    @XmlElement(name = "originalId")
    private Guid franchiseOriginalId;

    @DefaultNull
    @XmlElement(name = "masterId")
    private Guid franchiseMasterId;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected Container() {
        name = null;
        count = null;
    }

    public Container(@org.jetbrains.annotations.NotNull Guid id,
                     @org.jetbrains.annotations.NotNull String num,
                     @org.jetbrains.annotations.NotNull String name,
                     @org.jetbrains.annotations.NotNull BigDecimal count,
                     @org.jetbrains.annotations.NotNull BigDecimal containerWeight,
                     @org.jetbrains.annotations.NotNull BigDecimal fullContainerWeight) {
        // The full constructor leaves the minimum and maximum weight at zero, useInFront true,
        // deleted false and all franchise ids null; callers set those through the setters.
        super(id);
        this.num = num;
        this.name = name;
        this.count = count;
        this.containerWeight = containerWeight;
        this.fullContainerWeight = fullContainerWeight;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getCount() {
        return count;
    }

    public void setCount(@org.jetbrains.annotations.NotNull BigDecimal count) {
        this.count = count;
    }

    @org.jetbrains.annotations.NotNull
    public String getNum() {
        return num;
    }

    public void setNum(@org.jetbrains.annotations.NotNull String num) {
        this.num = num;
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    public void setName(@org.jetbrains.annotations.NotNull String name) {
        this.name = name;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMinContainerWeight() {
        return minContainerWeight;
    }

    public void setMinContainerWeight(@org.jetbrains.annotations.NotNull BigDecimal minContainerWeight) {
        this.minContainerWeight = minContainerWeight;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getMaxContainerWeight() {
        return maxContainerWeight;
    }

    public void setMaxContainerWeight(@org.jetbrains.annotations.NotNull BigDecimal maxContainerWeight) {
        this.maxContainerWeight = maxContainerWeight;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getContainerWeight() {
        return containerWeight;
    }

    public void setContainerWeight(@org.jetbrains.annotations.NotNull BigDecimal containerWeight) {
        this.containerWeight = containerWeight;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getFullContainerWeight() {
        return fullContainerWeight;
    }

    public void setFullContainerWeight(@org.jetbrains.annotations.NotNull BigDecimal fullContainerWeight) {
        this.fullContainerWeight = fullContainerWeight;
    }

    public boolean isUseInFront() {
        return useInFront;
    }

    public void setUseInFront(boolean useInFront) {
        this.useInFront = useInFront;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    @Nullable
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Override
    @Deprecated
    @Nullable
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Override
    @Deprecated
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass is never
        // equal to a plain Container.
        if (o == null || getClass() != o.getClass()) return false;

        Container container = (Container) o;

        // Decimal fields go through DecimalUtils.areEqual and not through Objects.equals, because
        // BigDecimal.equals compares scale and would treat 1.0 and 1.00 as different values.
        return Objects.equals(getId(), container.getId())
                && Objects.equals(deleted, container.deleted)
                && Objects.equals(useInFront, container.useInFront)
                && Objects.equals(num, container.num)
                && Objects.equals(name, container.name)
                && DecimalUtils.areEqual(count, container.count)
                && DecimalUtils.areEqual(minContainerWeight, container.minContainerWeight)
                && DecimalUtils.areEqual(maxContainerWeight, container.maxContainerWeight)
                && DecimalUtils.areEqual(containerWeight, container.containerWeight)
                && DecimalUtils.areEqual(fullContainerWeight, container.fullContainerWeight)
                && Objects.equals(franchiseUniqueId, container.franchiseUniqueId)
                && Objects.equals(franchiseOriginalId, container.franchiseOriginalId)
                && Objects.equals(franchiseMasterId, container.franchiseMasterId);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, and the decimal fields go through
        // DecimalUtils.hashCode to stay consistent with areEqual; a field added to one of these
        // methods has to be added to the other as well.
        return Objects.hash(
                getId(), deleted, useInFront,
                num, name,
                DecimalUtils.hashCode(count),
                DecimalUtils.hashCode(minContainerWeight),
                DecimalUtils.hashCode(maxContainerWeight),
                DecimalUtils.hashCode(containerWeight),
                DecimalUtils.hashCode(fullContainerWeight),
                franchiseUniqueId, franchiseOriginalId, franchiseMasterId
        );
    }

    @Override
    protected String toStringOverride() {
        // For example, num "7", name "Box" and deleted false produce the parent's text followed by
        // " (7, Box, deleted=false)".
        return String.format("%s (%s, %s, deleted=%s)", super.toStringOverride(), num, name, deleted);
    }
}
