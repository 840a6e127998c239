/*
 * Converts the XML form of a Delivery between model versions during replication, keeping the
 * customerPhoneExtension property in step. Downgrade strips the property from outgoing XML.
 * Upgrade refills it, when the incoming XML lacks it, from the locally stored Delivery with the
 * same id, so a value held here survives a round trip through a side that drops it. Both
 * directions apply only to the class name "Delivery", and getChangeId uses this class's simple
 * name.
 */
package resto.front.compatibility;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.XMLConverter;
import resto.db.upgrade.XMLValue;
import resto.front.delivery.Delivery;
import resto.replication.conversion.ModelChangeAdapter;

public class DeliveryCustomerPhoneExtensionAdapter implements ModelChangeAdapter {
    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Sets.newHashSet("Delivery");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Sets.newHashSet("Delivery");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        XMLValue newProperty = entity.tryGetProperty("customerPhoneExtension");
        // XML that already carries the property is left as is and reported as unchanged.
        if (newProperty != null) {
            return changed;
        }
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Delivery existingEntity = em.get(Delivery.class, entity.getId());
        if (existingEntity != null) {
            // The stored entity is turned into XML so the property can be read by its XML name; if
            // it is missing there too, the incoming entity stays untouched and false is returned.
            XMLValue existingEntityXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(Delivery.class, existingEntity));
            XMLValue existingNewProperty = existingEntityXmlValue.tryGetProperty("customerPhoneExtension");
            if (existingNewProperty != null) {
                entity.createProperty("customerPhoneExtension").setStringValue(existingNewProperty.getStringValue());
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        XMLValue newProperty = entity.tryGetProperty("customerPhoneExtension");
        if (newProperty != null) {
            // Removing the node is the whole downgrade; XML without the property returns false.
            newProperty.deleteFromParent();
            changed = true;
        }
        return changed;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return DeliveryCustomerPhoneExtensionAdapter.class.getSimpleName();
    }
}
