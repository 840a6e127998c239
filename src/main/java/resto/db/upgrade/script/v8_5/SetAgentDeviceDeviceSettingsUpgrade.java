/*
 * Removes the "external" property from every stored agent device entity, which covers cameras and
 * the other listed device types, and saves only the entities it changed. getId returns a fixed
 * identifier in place of the inherited one.
 */
package resto.db.upgrade.script.v8_5;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class SetAgentDeviceDeviceSettingsUpgrade extends UpgradeScript
{
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for (XMLEntity agentDevice : dao.iterateAll(
                "Camera",
                new String[] {"CardProcessingDevice",
                        "CashDrawerDevice",
                        "CashRegister",
                        "CustomerDisplayDevice",
                        "DiscountDevice",
                        "PowerDevice",
                        "PrinterDevice",
                        "ScaleDevice",
                        "Terminal"}
        )) {
            // Tracks whether anything was removed, so entities without the property are not
            // written back.
            boolean updated = false;
            // Drop the "external" property from every device entity
            if (agentDevice.hasProperty("external")) {
                agentDevice.deleteProperty("external");
                updated = true;
            }
            if (updated) {
                dao.update(agentDevice);
            }
        }
    }

    @Override
    @NotNull
    public String getId() {
        // Returns a fixed id instead of the inherited one.
        return "SetAgentDeviceDeviceSettingsUpgrade2";
    }
}
