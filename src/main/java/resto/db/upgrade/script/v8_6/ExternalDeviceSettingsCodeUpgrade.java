/*
 * Renames the code property to description inside the settings of every CashRegister and
 * ScaleDevice whose settings class is ExternalCashRegisterSettings or ExternalDeviceSettings, and
 * saves only the devices where a rename happened.
 */
package resto.db.upgrade.script.v8_6;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class ExternalDeviceSettingsCodeUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();

        for (XMLEntity agentDevice : dao.iterateAll("CashRegister", "ScaleDevice")) {
            XMLValue settings = agentDevice.tryGetProperty("settings");

            if (settings == null) {
                continue;
            }

            String settingsClassName = settings.tryGetConcreteClassName();

            // StringUtils.equals accepts a null class name, so settings without one are skipped
            // instead of failing.
            if (!StringUtils.equals(settingsClassName, "ExternalCashRegisterSettings")
                && !StringUtils.equals(settingsClassName, "ExternalDeviceSettings"))
            {
                continue;
            }

            boolean updated = false;
            XMLValue code = settings.tryGetProperty("code");
            // Settings that have no code property, such as ones renamed on an earlier run, are not
            // saved again.
            if (code != null) {
                code.rename("description");
                updated = true;
            }

            if (updated) {
                dao.update(agentDevice);
            }
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "ExternalDeviceSettingsCodeUpgrade2";
    }
}
