/*
 * Converts ExternalDeviceSettings records between two names for one property. Upgrading renames
 * code to description and downgrading renames it back, each reporting true only when the source
 * property existed.
 */
package resto.devices.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

public class ExternalDeviceSettingsCodeAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("ExternalDeviceSettings");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("ExternalDeviceSettings");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "ExternalDeviceSettingsCodeAdapter";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        boolean result = false;
        // A record without code is left unchanged and reports false.
        if (entity.containsProperty("code")) {
            entity.getProperty("code")
                    .rename("description");
            result = true;
        }
        return result;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean result = false;
        // This is the exact reverse of upgrade, so a record that is upgraded and then downgraded
        // returns to the code name.
        if (entity.containsProperty("description")) {
            entity.getProperty("description")
                    .rename("code");
            result = true;
        }
        return result;
    }
}
