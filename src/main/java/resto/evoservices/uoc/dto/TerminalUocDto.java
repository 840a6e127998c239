/*
 * Converts a device Terminal into a transfer object carrying identity, naming, anonymity, group,
 * restaurant section, deletion and agent data, with each entity reference reduced to a UUID.
 * convert reads every value from the terminal once and stores it through the setters. The id and
 * revision land in the fields inherited from EntityUocDto.
 */
package resto.evoservices.uoc.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;
import resto.devices.Terminal;

public class TerminalUocDto extends EntityUocDto {

    @Nullable
    private String name;
    private String computerName;
    private String anonymous;
    @Nullable
    private UUID group;
    /**
     * Empty by default, so callers get an empty list before conversion. The setter keeps the given
     * reference as is.
     */
    private List<UUID> restaurantSectionIds = new ArrayList<>();
    private boolean deleted;
    @Nullable
    private UUID agentId;

    @Nullable
    public String getName() {
        return name;
    }

    public void setName(@Nullable String name) {
        this.name = name;
    }

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public String getAnonymous() {
        return anonymous;
    }

    public void setAnonymous(String anonymous) {
        this.anonymous = anonymous;
    }

    @Nullable
    public UUID getGroup() {
        return group;
    }

    public void setGroup(@Nullable UUID groupInfo) {
        this.group = groupInfo;
    }

    public List<UUID> getRestaurantSectionIds() {
        return restaurantSectionIds;
    }

    public void setRestaurantSectionIds(List<UUID> restaurantSectionIds) {
        this.restaurantSectionIds = restaurantSectionIds;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Nullable
    public UUID getAgentId() {
        return agentId;
    }

    public void setAgentId(@Nullable UUID agentId) {
        this.agentId = agentId;
    }

    @NotNull
    public static TerminalUocDto convert(@NotNull Terminal terminal) {
        TerminalUocDto result = new TerminalUocDto();
        result.setId(terminal.getId().toUUID());
        result.setRevision(terminal.getRevision());
        result.setName(terminal.getName());
        result.setComputerName(terminal.getComputerName());
        // The anonymity flag is stored as text, so String.valueOf always yields "true" or "false"
        // here.
        result.setAnonymous(String.valueOf(terminal.isAnonymous()));
        // The group comes from getActualGroup and is converted through Guid.toUuidNullable, unlike
        // the inline null check used for agentId below.
        result.setGroup(Guid.toUuidNullable(terminal.getActualGroup()));
        // Section ids are read through the container returned by getRestaurantSections, whose own
        // getRestaurantSections yields the collection that is streamed. Each id becomes a UUID in
        // a new list.
        result.setRestaurantSectionIds(terminal.getRestaurantSections().getRestaurantSections().stream().map(s -> s.getId().toUUID()).collect(Collectors.toList()));
        result.setDeleted(terminal.isDeleted());
        // A terminal with no agent gets a null agentId, and toUUID is only reached when getAgentId
        // returns a value.
        result.setAgentId(terminal.getAgentId() == null ? null : terminal.getAgentId().toUUID());
        return result;
    }
}
