/*
 * Adds the ffdAgentType property to incoming User XML on upgrade and removes it on downgrade.
 * Upgrade first takes the value already stored for the same user id, which it fetches through the
 * EntityManager and turns into XML. Only when no such value exists does it derive one from the
 * incoming supplier flag. Both methods return true only when they changed the XML.
 */
package resto.front.user.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.front.User;
import resto.replication.conversion.ModelChangeAdapter;

public class UserFfdAgentTypeAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("User");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("User");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        final XMLValue ffdAgentTypeProperty = entity.tryGetProperty("ffdAgentType");
        if (ffdAgentTypeProperty != null) {
            // An incoming value is never overwritten, and false reports that nothing changed.
            return false; // Значение уже заполнено
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        User existingUser = em.get(User.class, entity.getId());
        // The property is created before any branch, so every path below fills it with a copied
        // value, a derived value or null.
        XMLValue newFfdAgentTypeProperty = entity.createProperty("ffdAgentType");
        if (existingUser != null) {
            final XMLValue existingUserXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(User.class, existingUser));
            final XMLValue existingUserFfdAgentTypeProperty = existingUserXmlValue.tryGetProperty("ffdAgentType");
            // If the stored user's XML has no ffdAgentType, control falls through to the supplier
            // rule below instead of returning.
            if (existingUserFfdAgentTypeProperty != null) {
                if (existingUserFfdAgentTypeProperty.isNull()) {
                    newFfdAgentTypeProperty.makeNull();
                } else {
                    newFfdAgentTypeProperty.setStringValue(existingUserFfdAgentTypeProperty.getStringValue());
                }
                return true;
            }
        }

        // Для поставщика устанавливаем тип COMMISSIONER, по умолчанию null
        final XMLValue supplierProperty = entity.tryGetProperty("supplier");
        // Absent, null and false supplier values all count as not a supplier. For example,
        // supplier=true gives COMMISSIONER, and a missing supplier gives null.
        boolean isSupplier = supplierProperty != null && !supplierProperty.isNull() && supplierProperty.getBooleanValue();
        if (isSupplier) {
            newFfdAgentTypeProperty.setStringValue("COMMISSIONER");
        } else {
            newFfdAgentTypeProperty.makeNull();
        }
        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        if (entity.hasProperty("ffdAgentType")) {
            entity.deleteProperty("ffdAgentType");
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "UserFfdAgentTypeAdapter";
    }
}
