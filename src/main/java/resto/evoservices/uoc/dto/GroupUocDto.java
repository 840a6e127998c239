/*
 * Builds a flat transfer object from a config Group by replacing each referenced entity
 * (department, points of sale, restaurant sections) with its UUID, so the result carries no object
 * graph. The id and revision go into fields inherited from EntityUocDto, and the rest are held
 * here with plain getters and setters. The static convert method is the only code that fills every
 * field at once: it reads each value from the group and turns its ids into UUIDs with toUUID.
 */
package resto.evoservices.uoc.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.Group;

public class GroupUocDto extends EntityUocDto {

    @Nullable
    private String name;
    @Nullable
    private UUID departmentId;
    private boolean deleted;
    private Date created;
    /**
     * Starts as an empty list, so a DTO built with the no-arg constructor returns an empty list
     * rather than null. The setter stores whatever reference it is given, including null.
     */
    private List<UUID> pointOfSales = new ArrayList<>();
    private List<UUID> restaurantSectionIds = new ArrayList<>();

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    @Nullable
    public UUID getDepartmentId() {
        return departmentId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setDepartmentId(@Nullable UUID departmentId) {
        this.departmentId = departmentId;
    }

    public List<UUID> getPointOfSales() {
        return pointOfSales;
    }

    public void setPointOfSales(List<UUID> pointOfSaleTOs) {
        this.pointOfSales = pointOfSaleTOs;
    }

    public List<UUID> getRestaurantSectionIds() {
        return restaurantSectionIds;
    }

    public void setRestaurantSectionIds(List<UUID> restaurantSectionIds) {
        this.restaurantSectionIds = restaurantSectionIds;
    }

    @NotNull
    public static GroupUocDto convert(@NotNull Group group) {
        GroupUocDto result = new GroupUocDto();
        result.setId(group.getId().toUUID());
        result.setRevision(group.getRevision());
        result.setName(group.getName());
        // A group without a department maps to a null departmentId instead of failing on getId().
        result.setDepartmentId(group.getDepartment() == null ? null : group.getDepartment().getId().toUUID());
        result.setDeleted(group.isDeleted());
        result.setCreated(group.getCreated());
        // Each point of sale and restaurant section is reduced to its UUID in a new list. toUUID
        // is called on every element's id, so an element with a null id would throw here.
        result.setPointOfSales(group.getPointsOfSale().stream().map(pos -> pos.getId().toUUID()).collect(Collectors.toList()));
        result.setRestaurantSectionIds(group.getRestaurantSections().stream().map(rs -> rs.getId().toUUID()).collect(Collectors.toList()));
        result.setCreated(group.getCreated());
        return result;
    }
}
