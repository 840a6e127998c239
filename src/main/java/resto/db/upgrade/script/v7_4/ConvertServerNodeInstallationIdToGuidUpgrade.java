/*
 * Rewrites each ServerNode's installationId into canonical Guid form and saves only the nodes that
 * changed. updateServerNode works out the new value and reports whether it altered the property.
 */
package resto.db.upgrade.script.v7_4;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class ConvertServerNodeInstallationIdToGuidUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        List<XMLEntity> serverNodes = dao.loadAll("ServerNode");
        for (final XMLEntity serverNode : serverNodes) {
            boolean changed = updateServerNode(serverNode);
            if (changed) {
                dao.saveOrUpdate(serverNode);
            }
        }
    }

    /**
     * A null installationId is left as is. Empty text becomes Guid.EMPTY. Text that parses as a
     * UUID is rewritten only when Guid.format gives different text. Text that fails to parse
     * becomes Guid.named of that text. Returning false for unchanged values lets the caller skip
     * saving them.
     */
    public static boolean updateServerNode(@NotNull XMLValue serverNode) {
        if (serverNode.isPropertyNull("installationId")) {
            return false;
        }
        XMLValue installationIdProperty = serverNode.getProperty("installationId");
        final String installationIdString = installationIdProperty.getText();
        final Guid installationIdGuid;

        boolean changed;
        if (installationIdString.isEmpty()) {
            installationIdGuid = Guid.EMPTY;
            changed = true;
        } else {
            Guid guidValue;
            try {
                guidValue = Guid.parseUUID(installationIdString);
                changed = !guidValue.format().equals(installationIdString);
            } catch (RestoException e) {
                guidValue = Guid.named(installationIdString);
                changed = true;
            }
            installationIdGuid = guidValue;
        }
        if (changed) {
            installationIdProperty.setGuidValue(installationIdGuid);
        }
        return changed;
    }
}
