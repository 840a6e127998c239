/*
 * Models a device reached through an agent: each instance keeps the agent's id, a driver of the
 * type parameter and optional settings, on top of a named persisted entity. Subclasses supply
 * getDeviceName and detachAndMarkDeleted, and may replace the device test, which here always
 * reports failure. Setters bracket each change with updating() before and update() after.
 * isExternal is derived from the settings' runtime type.
 */
package resto.devices;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.OldName;
import resto.db.Updatable;
import resto.devices.agent.AgentErrorResult;
import resto.devices.agent.AgentOkResult;
import resto.devices.agent.Callback;
import resto.devices.agent.DeviceSettings;
import resto.devices.agent.ExternalDeviceSettings;
import resto.front.print.DeviceTestKind;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerResources;

@DataClass
@OldName("ServiceDevice")
public abstract class AgentDevice<TDriver extends AgentDriver> extends LocalizableNamePersistedEntity {

    @OldName("serviceUUID")
    private Guid agentId;

    @Updatable
    private TDriver driver;

    @Updatable
    @DefaultNull
    @Nullable
    private DeviceSettings settings;

    protected AgentDevice() {}

    /**
     * Gives the entity a plain friendly name, while the next constructor takes a localized message
     * id for the name instead and allows a null agent id. Neither sets settings, so they stay null
     * until setSettings is called.
     */
    protected AgentDevice(Guid agentId, Guid deviceId, @NotNull TDriver driver, @NotNull String friendlyName) {
        super(deviceId, friendlyName);
        this.agentId = agentId;
        this.driver = driver;
    }

    protected AgentDevice(@Nullable Guid agentId, LocalizedMessages resourceId, Guid deviceId, @NotNull TDriver driver) {
        super(deviceId, resourceId);
        this.agentId = agentId;
        this.driver = driver;
    }

    public Guid getAgentId() {
        return agentId;
    }

    public void setAgentId(Guid agentId) {
        updating();
        this.agentId = agentId;
        update();
    }

    public DeviceSettings getSettings() {
        return settings;
    }

    public void setSettings(@NotNull DeviceSettings settings) {
        updating();
        this.settings = settings;
        update();
    }

    public TDriver getDriver() {
        return driver;
    }

    public void afterCreated() {}

    public void afterSetup() {}

    /**
     * Default for devices without test support: the agent is never contacted, and the callback
     * always gets failed with a localized not-supported message. CashRegister replaces this with a
     * queued agent task.
     */
    public void executeDeviceTest(Callback<AgentOkResult> callback, DeviceTestKind testKind) {
        callback.failed(new AgentErrorResult(LocalizationUtil.getMessage(RestoServerResources.Device_test_not_supported)));
    }

    /**
     * The base always answers true; CashRegister hands the answer to its driver instead.
     */
    public boolean isAgentDevice() {
        return true;
    }

    /**
     * Null settings give false. An ExternalDeviceSettings instance gives true, and any other
     * settings type gives false.
     */
    public boolean isExternal() {
        return settings != null && settings instanceof ExternalDeviceSettings;
    }

    public String getFriendlyName() {
        return getName();
    }

    public abstract String getDeviceName();

    public abstract void detachAndMarkDeleted();

    /**
     * Appends the name, agent id and driver to the parent's text, e.g. parent text followed by
     * {'Bar', agentId=..., driver=...}.
     */
    @Override
    protected String toStringOverride() {
        return String.format("%s {'%s', agentId=%s, driver=%s}",
                             super.toStringOverride(),
                             getName(),
                             agentId,
                             driver);
    }
}
