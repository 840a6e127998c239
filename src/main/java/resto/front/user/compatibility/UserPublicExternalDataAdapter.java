/*
 * Moves User XML from the externalData property to publicExternalData on upgrade. When the old
 * property is present, upgrade renames it. If neither name was sent, upgrade copies the map stored
 * for the same user id. Downgrade never changes anything, and the returned flag is true exactly
 * when a rename or a copy happened.
 */
package resto.front.user.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.front.User;
import resto.replication.conversion.ModelChangeAdapter;

public class UserPublicExternalDataAdapter implements ModelChangeAdapter {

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
        boolean changed = false;

        XMLValue oldProperty = entity.tryGetProperty("externalData");
        XMLValue newProperty = entity.tryGetProperty("publicExternalData");

        if (oldProperty != null && newProperty != null) {
            // Both names at once cannot be mapped to one property, so the entity is rejected with
            // its id and full XML in the message.
            throw RestoException.format("The mutually exclusive fields: externalData, publicExternalData are both specified for User[%s]:%n%s",
                    entity.getId(), entity);
        }

        if (oldProperty != null) {
            oldProperty.rename("publicExternalData");
            changed = true;
        }

        // The property is read again because the rename above may have just produced it, and in
        // that case the stored value must not be used.
        newProperty = entity.tryGetProperty("publicExternalData");

        if (newProperty == null) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            User existingUser = em.get(User.class, entity.getId());
            if (existingUser != null) {
                final XMLValue existingUserXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(User.class, existingUser));
                XMLValue existingUserProperty = existingUserXmlValue.tryGetProperty("publicExternalData");
                // If the stored user has no publicExternalData, the entity stays without it and
                // changed keeps the value set above.
                if (existingUserProperty != null) {
                    XMLValue userProperty = entity.createProperty("publicExternalData");
                    userProperty.setMapValue(existingUserProperty.getMapValue());
                    changed = true;
                }
            }
        }

        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "UserPublicExternalDataAdapter";
    }
}
