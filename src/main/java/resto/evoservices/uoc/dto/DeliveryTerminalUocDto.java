/*
 * Flattens a core DeliveryTerminal through the static convert method into a transfer object of
 * plain UUIDs, strings, flags and an int revision. Unlike the other DTOs here, it does not extend
 * EntityUocDto, so it keeps its own id and revision fields. Each referenced core id is turned into
 * a UUID with toUUID, and a missing reference becomes null.
 */
package resto.evoservices.uoc.dto;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.delivery.terminal.DeliveryTerminal;

public class DeliveryTerminalUocDto {
    
    @NotNull
    private UUID id;
    
    /**
     * Null when the core delivery terminal has no linked terminal; see convert.
     */
    @Nullable
    private UUID terminalId;

    private boolean registered;
    
    private boolean deleted;
    
    private String name;

	/**
	 * The customName accessors come before the field's own declaration further down, which Java
	 * allows.
	 */
	@NotNull
	public String getCustomName() {
		return customName;
	}

	public void setCustomName(@NotNull String customName) {
		this.customName = customName;
	}

	/**
	 * Set only through setCustomName, which convert feeds straight from the core object.
	 */
	@NotNull
    private String customName;

    @Nullable
    private UUID departmentEntityId;

    @Nullable
    private UUID groupId;

    private String fullRMSVersion;

    @Nullable
    private String address;

    @Nullable
    private String technicalInformation;

    /**
     * An int here, while BaseServerUocDto keeps revision as a long.
     */
    private int revision;

    @NotNull
    public UUID getId() {
        return id;
    }

    public void setId(@NotNull UUID id) {
        this.id = id;
    }

    @Nullable
    public UUID getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(@Nullable UUID terminalId) {
        this.terminalId = terminalId;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Nullable
    public UUID getDepartmentEntityId() {
        return departmentEntityId;
    }

    public void setDepartmentEntityId(@Nullable UUID departmentEntityId) {
        this.departmentEntityId = departmentEntityId;
    }

    @Nullable
    public UUID getGroupId() {
        return groupId;
    }

    public void setGroupId(@Nullable UUID groupId) {
        this.groupId = groupId;
    }

    public String getFullRMSVersion() {
        return fullRMSVersion;
    }

    public void setFullRMSVersion(String fullRMSVersion) {
        this.fullRMSVersion = fullRMSVersion;
    }

    @Nullable
    public String getAddress() {
        return address;
    }

    public void setAddress(@Nullable String address) {
        this.address = address;
    }

    @Nullable
    public String getTechnicalInformation() {
        return technicalInformation;
    }

    public void setTechnicalInformation(@Nullable String technicalInformation) {
        this.technicalInformation = technicalInformation;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    /**
     * Copies every field in one pass. The terminal, department entity and group references are
     * null-checked before toUUID. For example, a delivery terminal with no terminal yields a null
     * terminalId while its own id is still set. Strings and flags are copied as they come. The
     * parameter is not checked, so a null dt throws NullPointerException at getId.
     */
    public static DeliveryTerminalUocDto convert(DeliveryTerminal dt) {
        final DeliveryTerminalUocDto result = new DeliveryTerminalUocDto();
        result.setId(dt.getId().toUUID());
        result.setTerminalId(dt.getTerminal() == null ? null : dt.getTerminal().getId().toUUID());
        result.setRegistered(dt.isRegistered());
        result.setDeleted(dt.isDeleted());
        result.setName(dt.getName());
		result.setCustomName(dt.getCustomName());
        result.setDepartmentEntityId(dt.getDepartmentEntityId() == null ? null : dt.getDepartmentEntityId().toUUID());
        result.setGroupId(dt.getGroupId() == null ? null : dt.getGroupId().toUUID());
        result.setFullRMSVersion(dt.getFullRMSVersion());
        result.setAddress(dt.getAddress());
        result.setTechnicalInformation(dt.getTechnicalInformation());
        result.setRevision(dt.getRevision());
        return result;
    }
}
