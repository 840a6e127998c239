/*
 * Gives every printer device whose settings are of concrete class PortWriterDriverSettings a
 * printOrientation of "DEFAULT" when it has none. Only changed devices are saved, and an existing
 * orientation is never overwritten. getId returns a fixed identifier in place of the inherited
 * one.
 */
package resto.db.upgrade.script.v8_5;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class SetPortWriterDriverSettingsPrintOrientationUpgrade extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for (XMLEntity agentDevice : dao.iterateAll("PrinterDevice")) {
            if (agentDevice.hasProperty("settings")) {
                XMLValue agentDeviceSettings = agentDevice.getProperty("settings");
                // StringUtils.equals returns false when the class name is null, so settings
                // without a concrete class name are skipped.
                if (StringUtils.equals(agentDeviceSettings.tryGetConcreteClassName(), "PortWriterDriverSettings") &&
                        !agentDeviceSettings.hasProperty("printOrientation")) {
                    agentDeviceSettings
                            .createProperty("printOrientation")
                            .setStringValue("DEFAULT");
                    // Saves the whole device entity, because the settings are a nested value of
                    // it.
                    dao.update(agentDevice);
                }
            }
        }
    }

    @Override
    @NotNull
    public String getId() {
        // Returns a fixed id instead of the inherited one.
        return "SetPortWriterDriverSettingsPrintOrientationUpgrade2";
    }
}
