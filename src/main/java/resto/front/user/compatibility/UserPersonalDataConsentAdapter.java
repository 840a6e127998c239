/*
 * Adds the personalDataConsent boolean to incoming User XML on upgrade and removes it on
 * downgrade. Upgrade copies the value stored for the same user id when the stored user's XML
 * carries it, and otherwise writes false. After a true return the property is therefore always
 * present.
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

public class UserPersonalDataConsentAdapter implements ModelChangeAdapter {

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
        XMLValue property = entity.tryGetProperty("personalDataConsent");
        if (property != null) {
            // False means no change, and an incoming consent value is never replaced.
            return false; // Поле уже существует
        }

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        User existingUser = em.get(User.class, entity.getId());

        property = entity.createProperty("personalDataConsent");

        if (existingUser != null) {
            // The stored user is turned back into XML so that its property can be read the same
            // way as the incoming one.
            final XMLValue existingUserXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(User.class, existingUser));
            XMLValue existingConsentProperty = existingUserXmlValue.tryGetProperty("personalDataConsent");
            if (existingConsentProperty != null) {
                property.setBooleanValue(existingConsentProperty.getBooleanValue());
            } else {
                property.setBooleanValue(false); // Если свойство не найдено, ставим false
            }
        } else {
            property.setBooleanValue(false); // false по умолчанию
        }

        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        if (entity.hasProperty("personalDataConsent")) {
            entity.deleteProperty("personalDataConsent");
            return true;
        }
        // Returning false tells the caller the XML had no such property and was left as it was.
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "UserPersonalDataConsentAdapter";
    }
}
