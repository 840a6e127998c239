/*
 * Turns a tips type into a JSON shape. Linked departments become UUIDs, and each payment setting
 * becomes a TipsPaymentInfoDto through that class's converting constructor. Jackson reads and
 * writes the fields directly and ignores the getters and setters.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TipsType;
import resto.back.sales.OrderServiceType;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class TipsTypeDto {

    /**
     * The converting constructor always fills this, but the no-argument constructor and setId can
     * leave it null.
     */
    @Nullable
    private UUID id;
    @NotNull
    private String name;
    @Nullable
    private Set<UUID> allowedDepartments;
    @NotNull
    private Set<OrderServiceType> orderServiceTypes;
    @NotNull
    private Set<TipsPaymentInfoDto> tipsPaymentInfos;
    private boolean deleted;

    /**
     * Leaves every field unset, including the ones marked non-null, for field-based
     * deserialization to fill.
     */
    protected TipsTypeDto() {}

    public TipsTypeDto(TipsType type) {
        this.id = type.getId().toUUID();
        this.name = type.getName();
        // A null department set stays null rather than becoming an empty set, so the two cases
        // stay distinct. A type with two departments gives a set holding their two UUIDs.
        this.allowedDepartments = type.getAllowedDepartments() == null ?
                null :
                type.getAllowedDepartments().stream().map(department -> department.getId().toUUID()).collect(Collectors.toSet());
        // Stored as the entity returns it, with no new set built here.
        this.orderServiceTypes = type.getOrderServiceTypes();
        // TipsPaymentInfoDto does not override equals or hashCode, so this set keeps every
        // converted entry rather than merging equal ones.
        this.tipsPaymentInfos = type.getTipsPaymentInfos().stream().map(TipsPaymentInfoDto::new).collect(Collectors.toSet());
        this.deleted = type.isDeleted();
    }

    @Nullable
    public UUID getId() {
        return id;
    }

    public void setId(@Nullable UUID id) {
        this.id = id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    @Nullable
    public Set<UUID> getAllowedDepartments() {
        return allowedDepartments;
    }

    public void setAllowedDepartments(@Nullable Set<UUID> allowedDepartments) {
        this.allowedDepartments = allowedDepartments;
    }

    @NotNull
    public Set<OrderServiceType> getOrderServiceTypes() {
        return orderServiceTypes;
    }

    public void setOrderServiceTypes(@NotNull Set<OrderServiceType> orderServiceTypes) {
        this.orderServiceTypes = orderServiceTypes;
    }

    @NotNull
    public Set<TipsPaymentInfoDto> getTipsPaymentInfos() {
        return tipsPaymentInfos;
    }

    public void setTipsPaymentInfos(@NotNull Set<TipsPaymentInfoDto> tipsPaymentInfos) {
        this.tipsPaymentInfos = tipsPaymentInfos;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
