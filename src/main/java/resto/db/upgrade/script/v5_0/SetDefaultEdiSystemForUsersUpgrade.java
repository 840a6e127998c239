/*
 * Gives every User whose ediSystem is missing or null the predefined unspecified EDI system guid.
 * Users that already have a value keep it.
 */
package resto.db.upgrade.script.v5_0;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class SetDefaultEdiSystemForUsersUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = this.getXmlDao();
        final String ediSystemFieldName = "ediSystem";
        // The empty array passes no extra load arguments, so every User entity is loaded.
        for (XMLEntity user : dao.loadAll("User", new String[0])) {
            XMLValue ediSystem = user.tryGetProperty(ediSystemFieldName);
            // A missing property is created and then set, while a property that is present but
            // null is only set.
            if (ediSystem == null) {
                user.tryCreateProperty(ediSystemFieldName).setGuidValue(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());
            } else if (ediSystem.isNull()) {
                ediSystem.setGuidValue(PredefinedGuids.EDI_SYSTEM_UNSPECIFIED_API_GUID.getId());
            }
            // Every user is saved, including ones whose ediSystem was already set and is
            // unchanged.
            dao.update(user);
        }
    }

    @Override
    @NotNull
    public String getId() {
        return "SetDefaultEdiSystemForUsersUpgrade";
    }
}
