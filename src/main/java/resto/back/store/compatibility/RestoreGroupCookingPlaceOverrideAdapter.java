/*
 * Fills in a missing cookingPlaceOverride on an incoming Group during upgrade. It reads the stored
 * Group with the same id through the entity manager, serializes it to XML and copies that
 * property's map value. The result therefore depends on the database already holding the group.
 * Downgrade never changes anything.
 */
package resto.back.store.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Восстанавливает недостающее свойство cookingPlaceOverride во входящих группах,
 * копируя его значение из уже существующей в базе группы.
 */
public class RestoreGroupCookingPlaceOverrideAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Group");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Group");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue incomingGroup) {
        // An incoming group that already carries the property keeps its own value.
        if (incomingGroup.hasProperty("cookingPlaceOverride")) {
            return false;
        }

        final Guid id = incomingGroup.getId();
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Group existingGroup = em.get(Group.class, id);
        // A group not yet in this database has nothing to copy from, so it stays without the
        // property and is reported as unchanged.
        if (existingGroup == null) {
            return false;
        }

        // Converting the stored group to its XML form lets its property be read with the same
        // XMLValue API as the incoming group.
        final String existingGroupXml = XMLConverter.INSTANCE.getXml(Group.class, existingGroup);
        final XMLValue existingGroupXmlValue = XMLValue.fromOuterXml(existingGroupXml);

        final XMLValue existingPropertyValue = existingGroupXmlValue.getProperty("cookingPlaceOverride");
        final XMLValue newProperty = incomingGroup.createProperty("cookingPlaceOverride");
        newProperty.setMapValue(existingPropertyValue.getMapValue());

        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "RestoreGroupCookingPlaceOverrideAdapter";
    }
}
