/*
 * Adds cls="Department" to the department element in the stored XML of every SynchroEntity record
 * that lacks that attribute, before entities are loaded.
 */
package resto.db.upgrade.script.v1_2;

import org.dom4j.Document;
import org.dom4j.Element;
import org.jetbrains.annotations.NotNull;

import resto.chain.monitoring.SynchroEntity;
import resto.db.upgrade.OldUpgradeScript;
import resto.db.upgrade.XmlUpgradeHelper;
import resto.utils.XmlUtil;

public class FixDepartmentFields extends OldUpgradeScript {
    @Override
    public void beforeLoadEntites() throws Exception {
        // The callback returns the new XML only when it changed the document, and returns null for
        // records that need no change.
        XmlUpgradeHelper.upgradeEntitiesXml(SynchroEntity.class, entityRecord -> {
            Document document = XmlUtil.parseXml(entityRecord.getXml());
            Element departmentNode = (Element) document.selectSingleNode("/r/department");
            if (departmentNode != null && departmentNode.attribute("cls") == null) {
                departmentNode.addAttribute("cls", "Department");
                return XmlUtil.asXmlConverter(document, false);
            }

            return null;
        });
    }

    @NotNull
    @Override
    public String getId() {
        return "FixDepartmentFields";
    }
}
