/*
 * Carries the boolean isAsap property of Delivery XML between model versions during replication.
 * Downgrade deletes the property; upgrade, when the incoming XML has none, reads it from the
 * locally stored Delivery with the same id and copies it over. Each method returns true only when
 * it actually altered the XML.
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

public class DeliveryIsAsapAdapter implements ModelChangeAdapter {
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
        XMLValue newProperty = entity.tryGetProperty("isAsap");
        // Incoming XML that already has isAsap needs no repair, so the stored entity is not
        // loaded.
        if (newProperty != null) return changed;
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Delivery existingEntity = em.get(Delivery.class, entity.getId());
        if (existingEntity != null) {
            // Reading through the stored entity's XML form uses the same property name as the
            // incoming XML.
            XMLValue existingEntityXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(Delivery.class, existingEntity));
            XMLValue existingNewProperty = existingEntityXmlValue.tryGetProperty("isAsap");
            if (existingNewProperty != null) {
                // The copy keeps the boolean type of the stored value.
                entity.createProperty("isAsap").setBooleanValue(existingNewProperty.getBooleanValue());
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        XMLValue newProperty = entity.tryGetProperty("isAsap");
        if (newProperty != null) {
            // Stripping the node is the whole downgrade.
            newProperty.deleteFromParent();
            changed = true;
        }
        return changed;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return DeliveryIsAsapAdapter.class.getSimpleName();
    }
}
