/*
 * Before entities load, rewrites the stored XML of every User record so that the old right name is
 * replaced; getId names the step.
 */
package resto.db.upgrade.script.v1_4;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityRecord;
import resto.db.upgrade.OldUpgradeScript;
import resto.db.upgrade.XmlUpgradeHelper;

// Переименовывает право с опечаткой в названии в правильное название
public class ViewJournalRightUpgrade extends OldUpgradeScript  {

    @Override
    public void beforeLoadEntites() throws Exception {
        XmlUpgradeHelper.upgradeEntitiesXml("User", entityRecord -> {
            // replaceAll takes a regex, but this pattern has no special characters and so matches
            // literally; every occurrence in the record's XML is replaced.
            return entityRecord.getXml().replaceAll("CAN_VIEW_EMPLOYEES_JOURNEY", "CAN_VIEW_EMPLOYEES_JOURNAL");
        });
    }

    @NotNull
    @Override
    public String getId() {
        return "ViewJournalRightUpgrade";
    }
}
