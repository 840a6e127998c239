/*
 * Gives every stored XML entity that has no revisionPart child a value derived from its id. The
 * id's hashCode goes through LocalRevisionHelper.trimRevisionPart with argument 1, and the entity
 * is saved with updateWithSameRevision so its revision stays as it was. Entities that already have
 * the child are skipped, so a rerun writes nothing.
 */
package resto.db.upgrade.script.v9_3;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;
import resto.utils.LocalRevisionHelper;

public class AddPersistedEntityRevisionPartUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        for (XMLEntity entity : getXmlDao().iterateAll()) {
            XMLValue revisionPartProperty = entity.tryGetChild("revisionPart");
            if (revisionPartProperty == null) {
                int revisionPart = LocalRevisionHelper.trimRevisionPart(entity.getId().hashCode(), 1);
                revisionPartProperty = entity.createPropertyUnchecked("revisionPart");
                revisionPartProperty.setIntValue(revisionPart);
                getXmlDao().updateWithSameRevision(entity);
            }
        }
    }
}
