/*
 * Carries an aggregator commission type between the back end and the API. The constructor flattens
 * an AggregatorCommissionType into plain values: linked departments, order type and account become
 * UUIDs, and each commission value becomes an AggregatorCommissionValueDto. The protected empty
 * constructor and the setters let a serializer build the object from input, and JSON reads and
 * writes the fields directly rather than through getters. id, departments, time zone and values
 * may be null, while name, order type and account are expected to be present.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.AggregatorCommissionType;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class AggregatorCommissionTypeDto {

    @Nullable
    private UUID id;

    @NotNull
    private String name;

    @Nullable
    private Set<UUID> departments;

    @NotNull
    private UUID orderType;

    @NotNull
    private UUID account;

    @Nullable
    private String aggregatorTimeZoneId;

    @Nullable
    private List<AggregatorCommissionValueDto> values;

    private boolean active;
    private boolean deleted;

    /**
     * Leaves every field unset, with both flags false, for deserialization.
     */
    protected AggregatorCommissionTypeDto() {
    }

    public AggregatorCommissionTypeDto(@NotNull AggregatorCommissionType commissionType) {
        this.id = commissionType.getId().toUUID();
        this.name = commissionType.getName();
        // A null department collection stays null. Otherwise departments become a set of their
        // ids, so two entries with the same id yield one UUID.
        this.departments = commissionType.getDepartments() == null ? null : commissionType.getDepartments().stream()
                .map(d -> d.getId().toUUID())
                .collect(Collectors.toSet());
        // Order type and account are read without null checks, so a commission type missing either
        // one throws NullPointerException here.
        this.orderType = commissionType.getOrderType().getId().toUUID();
        this.account = commissionType.getAccount().getId().toUUID();
        this.aggregatorTimeZoneId = commissionType.getAggregatorTimeZoneId();
        // When the source has no values, the field keeps its default null instead of becoming an
        // empty list.
        if(commissionType.getValues() != null) {
            this.values = commissionType.getValues().stream()
                    .map(AggregatorCommissionValueDto::new)
                    .collect(Collectors.toList());
        }
        this.active = commissionType.isActive();
        this.deleted = commissionType.isDeleted();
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
    public Set<UUID> getDepartments() {
        return departments;
    }

    public void setDepartments(@Nullable Set<UUID> departments) {
        this.departments = departments;
    }

    @NotNull
    public UUID getOrderType() {
        return orderType;
    }

    public void setOrderType(@NotNull UUID orderType) {
        this.orderType = orderType;
    }

    @NotNull
    public UUID getAccount() {
        return account;
    }

    public void setAccount(@NotNull UUID account) {
        this.account = account;
    }

    @Nullable
    public String getAggregatorTimeZoneId() {
        return aggregatorTimeZoneId;
    }

    public void setAggregatorTimeZoneId(@Nullable String aggregatorTimeZoneId) {
        this.aggregatorTimeZoneId = aggregatorTimeZoneId;
    }

    @NotNull
    public List<AggregatorCommissionValueDto> getValues() {
        return values;
    }

    public void setValues(@NotNull List<AggregatorCommissionValueDto> values) {
        this.values = values;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
