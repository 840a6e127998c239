/*
 * Preserves the movedFromDeliveryId reference of a Delivery when its XML moves between model
 * versions in replication. Downgrade strips the property. Upgrade fills a missing property from
 * the Delivery already stored under the same id, found through the EntityManager and serialized by
 * XMLConverter. Both apply only to the class name "Delivery".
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

public class DeliveryMovedFromDeliveryIdAdapter implements ModelChangeAdapter {
    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Sets.newHashSet("Delivery");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Sets.newHashSet("Delivery");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        XMLValue newProperty = entity.tryGetProperty("movedFromDeliveryId");
        // A value already present in the incoming XML is kept, and false is returned.
        if (newProperty != null) return changed;

        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Delivery existingEntity = em.get(Delivery.class, entity.getId());
        if (existingEntity != null) {
            XMLValue existingEntityXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(Delivery.class, existingEntity));
            XMLValue existingNewProperty = existingEntityXmlValue.tryGetProperty("movedFromDeliveryId");
            // If the stored Delivery's XML also lacks the id, the incoming entity stays without
            // it.
            if (existingNewProperty != null) {
                // The id is copied as a GUID value, the same type it is read as.
                entity.createProperty("movedFromDeliveryId").setGuidValue(existingNewProperty.getGuidValue());
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        XMLValue newProperty = entity.tryGetProperty("movedFromDeliveryId");
        if (newProperty != null) {
            // Deleting the node removes the reference from outgoing XML; the return value records
            // whether it was present.
            newProperty.deleteFromParent();
            changed = true;
        }
        return changed;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return DeliveryMovedFromDeliveryIdAdapter.class.getSimpleName();
    }
}
