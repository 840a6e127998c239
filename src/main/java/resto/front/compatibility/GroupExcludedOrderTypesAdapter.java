/*
 * Adds or strips the excludedOrderTypes property on Group XML so that data can move between model
 * versions with and without it. On upgrade, a missing property is created and filled from the
 * Group already stored locally, which is looked up through the service locator's EntityManager. On
 * downgrade the property is removed. Both methods return whether the XML changed.
 */
package resto.front.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Конвертер для возможности работы со старыми выгрузками и непрочитанными ими объектами модели
 */
public class GroupExcludedOrderTypesAdapter implements ModelChangeAdapter {
    private static final Set<String> CLASS_NAMES = Collections.singleton("Group");

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return CLASS_NAMES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return CLASS_NAMES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        // An existing property means the data is already in the new form, so upgrade reports no
        // change.
        XMLValue excludedOrderTypesXmlValue = entity.tryGetProperty("excludedOrderTypes");
        if (excludedOrderTypesXmlValue != null) {
            return false;
        }
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Group existingGroup = em.get(Group.class, entity.getId());
        // The property is created before the lookup result is checked, so a group unknown locally
        // still gets the property and upgrade returns true.
        excludedOrderTypesXmlValue = entity.createProperty("excludedOrderTypes");
        if (existingGroup != null) {
            // The stored group is serialized and reparsed as XML so that its excludedOrderTypes
            // collection can be copied as XML values.
            XMLValue existingGroupXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(Group.class, existingGroup));
            XMLValue existingGroupExcludedOrderTypesProperty = existingGroupXmlValue.tryGetProperty("excludedOrderTypes");
            excludedOrderTypesXmlValue.setCollectionValue(existingGroupExcludedOrderTypesProperty.getCollectionValue());
        }
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean changed = false;

        XMLValue newProperty = entity.tryGetProperty("excludedOrderTypes");
        if (newProperty != null) {
            // The node itself is removed, so the downgraded XML no longer carries the property at
            // all.
            newProperty.deleteFromParent();
            changed = true;
        }

        return changed;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "GroupExcludedOrderTypesAdapter";
    }
}
