/*
 * Maps the Delivery property between its old name movedDeliveryId and its new name
 * movedToDeliveryId as delivery XML crosses between versions. upgrade first renames the old
 * property. If the new name is still absent afterwards, it fills it from the locally stored
 * Delivery's serialized XML. downgrade renames the property back. Both methods report whether the
 * XML was changed.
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

public class DeliveryRenameMovedDeliveryIdAdapter implements ModelChangeAdapter {

    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Sets.newHashSet("Delivery");
    }

    @NotNull
    public Set<String> getUpgradeableClasses() {
        return Sets.newHashSet("Delivery");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        boolean changed = false;

        XMLValue oldProperty = entity.tryGetProperty("movedDeliveryId");
        if (oldProperty != null) {
            // Because the rename happens first, the database fallback below is skipped whenever
            // the sender supplied the old name, so the incoming value takes precedence over the
            // stored one.
            oldProperty.rename("movedToDeliveryId");
            changed = true;
        }

        // This branch runs only when the sender had neither name. A Delivery not yet stored
        // locally, or a stored one without the property, leaves the XML as it is.
        if (entity.tryGetProperty("movedToDeliveryId") == null) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            Delivery existingEntity = em.get(Delivery.class, entity.getId());
            if (existingEntity != null) {
                XMLValue existingEntityXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(Delivery.class, existingEntity));
                XMLValue existingNewProperty = existingEntityXmlValue.tryGetProperty("movedToDeliveryId");
                if (existingNewProperty != null) {
                    // The value is copied as a GUID, matching the property's type in the stored
                    // entity's XML.
                    entity.createProperty("movedToDeliveryId").setGuidValue(existingNewProperty.getGuidValue());
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        XMLValue newProperty = entity.tryGetProperty("movedToDeliveryId");
        if (newProperty != null) {
            newProperty.rename("movedDeliveryId");
            changed = true;
        }
        return changed;
    }

    @NotNull
    public String getChangeId() {
        return "DeliveryRenameMovedDeliveryIdAdapter";
    }
}
