/*
 * Creates the ExternalHierarchy singleton with an empty hierarchy collection unless one already
 * exists, under a fixed script id instead of the inherited one.
 */
package resto.db.upgrade.script.v2_2;

import com.google.common.collect.Lists;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class CreateExternalHierarchyUpgradeScript extends UpgradeScript {

    @Override
    public @NotNull String getId() { return "CreateExternalHierarchyUpgradeScript2"; }

    @Override
    public void runUpgradeScript() throws Exception {
        final XMLEntityDao dao = getXmlDao();

        // Returning early when the singleton exists keeps a repeated run from saving a second one.
        if (dao.tryLoadSingleton("ExternalHierarchy") != null) {
            return;
        }

        XMLEntity externalHierarchy = XMLEntity.newEntity("ExternalHierarchy", Guid.named("ExternalHierarchy"));
        externalHierarchy.createProperty("hierarchy").setCollectionValue(Lists.newArrayList());
        dao.save(externalHierarchy);
    }
}
