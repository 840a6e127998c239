/*
 * Keeps the estimatedTimeOfArrival property consistent when Delivery XML crosses model versions in
 * replication. Downgrade removes the property. Upgrade, only when the incoming XML has no such
 * property, looks up the stored Delivery by the entity's id, serializes it with XMLConverter and
 * copies its date value across. The return value of both methods reports whether the XML was
 * changed.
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

public class DeliveryEstimatedTimeOfArrivalAdapter implements ModelChangeAdapter {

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
        XMLValue newProperty = entity.tryGetProperty("estimatedTimeOfArrival");
        // An incoming value always wins over the stored one, so nothing is looked up.
        if (newProperty != null) return changed;
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Delivery existingEntity = em.get(Delivery.class, entity.getId());
        // With no stored Delivery for this id there is nothing to restore, and the entity keeps
        // lacking the property.
        if (existingEntity != null) {
            XMLValue existingEntityXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(Delivery.class, existingEntity));
            XMLValue existingNewProperty = existingEntityXmlValue.tryGetProperty("estimatedTimeOfArrival");
            if (existingNewProperty != null) {
                // The value is copied as a date, matching how the property is read from the stored
                // entity's XML.
                entity.createProperty("estimatedTimeOfArrival").setDateValue(existingNewProperty.getDateValue());
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        XMLValue newProperty = entity.tryGetProperty("estimatedTimeOfArrival");
        if (newProperty != null) {
            // Deleting from the parent node drops the property from the outgoing XML.
            newProperty.deleteFromParent();
            changed = true;
        }
        return changed;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return DeliveryEstimatedTimeOfArrivalAdapter.class.getSimpleName();
    }
}
