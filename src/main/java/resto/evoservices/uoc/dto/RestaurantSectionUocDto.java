/*
 * Turns a config RestaurantSection into a transfer object. It carries the inherited id and
 * revision, the name, the owning group as a UUID and the deleted flag, all set in convert.
 */
package resto.evoservices.uoc.dto;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.RestaurantSection;

public class RestaurantSectionUocDto extends EntityUocDto {

    private String name;
    @Nullable
    private UUID group;
    private boolean deleted;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Nullable
    public UUID getGroup() {
        return group;
    }

    public void setGroup(@Nullable UUID group) {
        this.group = group;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @NotNull
    public static RestaurantSectionUocDto convert(@NotNull RestaurantSection section) {
        RestaurantSectionUocDto result = new RestaurantSectionUocDto();
        result.setId(section.getId().toUUID());
        result.setRevision(section.getRevision());
        result.setName(section.getName());
        // A section not attached to any group keeps group null. Otherwise only the group's id is
        // copied, never the group object itself.
        result.setGroup(section.getGroup() == null ? null : section.getGroup().getId().toUUID());
        result.setDeleted(section.isDeleted());
        return result;
    }
}
