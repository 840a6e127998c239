/*
 * Normalizes the revisions kept in the ReplicationState singleton under
 * lastAdditionalDepsRevisions, a map whose values are themselves maps of revision entries. An
 * entry still holding a bare string becomes a structure with a revision property holding that
 * string. Every entry gets deleted=false unless it already has a deleted property. Without the
 * singleton nothing happens.
 */
package resto.db.upgrade.script.v9_5;

import java.util.Map;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;

public class AddDeletedFlagToAdditionalDepartmentRevisionsUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        XMLEntity replicationState = dao.tryLoadSingleton("ReplicationState");
        if (replicationState != null) {
            Map<XMLValue, XMLValue> additionalDepartmentsRevisions =
                    replicationState.getOrCreateProperty("lastAdditionalDepsRevisions").getMapValue();
            for (XMLValue departmentRevisions : additionalDepartmentsRevisions.values()) {
                Map<XMLValue, XMLValue> departmentRevisionsMap = departmentRevisions.getMapValue();
                for (XMLValue revision : departmentRevisionsMap.values()) {
                    if (revision.tryGetProperty("revision") == null) {
                        // The string is read before clearValue wipes the entry, then written back
                        // as the revision property; entries that already have it are left alone.
                        String revisionStr = revision.getStringValue();
                        revision.clearValue();
                        revision.createProperty("revision").setStringValue(revisionStr);
                    }
                    if (revision.tryGetProperty("deleted") == null) {
                        revision.createProperty("deleted").setBooleanValue(false);
                    }
                }
            }
            // The singleton is saved once after all entries, even when lastAdditionalDepsRevisions
            // was only just created empty.
            dao.update(replicationState);
        }
    }
}
