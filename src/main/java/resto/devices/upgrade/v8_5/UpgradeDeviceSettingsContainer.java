/*
 * Cached entity pairing one device id with its DeviceSettings and a flag for whether they
 * overwrite existing settings. It has only getters, and the no-arg constructor assigns nothing.
 */
package resto.devices.upgrade.v8_5;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.FrontSourceEntity;
import resto.db.Guid;
import resto.devices.agent.DeviceSettings;

@DataClass
@FrontSourceEntity
public class UpgradeDeviceSettingsContainer extends CachedEntity {

    @NotNull
    private Guid deviceId = null;

    @NotNull
    private DeviceSettings settings = null;

    private boolean isOverwriteExisting = false;

    @ConstructorWithoutArgs
    public UpgradeDeviceSettingsContainer() {
    }

    /**
     * Always reports zero items, whatever deviceId and settings hold.
     */
    public int getItemsCount() {
        return 0;
    }

    @NotNull
    public Guid getDeviceId() {
        return deviceId;
    }

    @NotNull
    public DeviceSettings getSettings() {
        return settings;
    }

    public boolean getIsOverwriteExisting() {
        return isOverwriteExisting;
    }

    @Override
    protected String toStringOverride() {
        // Extends the base class text with the three fields, so unset ones print as null.
        return String.format("%s {deviceId=%s, settings=%s, isOverwriteExisting=%s}", super.toStringOverride(),
                deviceId, settings, isOverwriteExisting);
    }
}
