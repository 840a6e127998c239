/*
 * Upgrades and downgrades the replicated XML form of a Delivery entity around its packedTime
 * property. upgrade acts only when the incoming XML lacks packedTime. It loads the locally stored
 * Delivery with the same id, serializes it to XML and copies that packedTime date across, so the
 * stored value is kept rather than lost. downgrade removes the property again. Each method returns
 * true only when it actually changed the XML.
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

/**
 * Адаптер для добавления поля Доставка.packedTime.
 */
public class DeliveryPackedTimeAdapter implements ModelChangeAdapter {

    /**
     * Both class sets contain only Delivery, so the adapter is applied to no other entity type.
     */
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

        // If the incoming XML already has packedTime, it is never looked up or overwritten from
        // the database.
        if (entity.tryGetProperty("packedTime") == null) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            Delivery existingEntity = em.get(Delivery.class, entity.getId());
            if (existingEntity != null) {
                XMLValue existingEntityXmlValue = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(Delivery.class, existingEntity));
                XMLValue existingNewProperty = existingEntityXmlValue.tryGetProperty("packedTime");
                if (existingNewProperty != null) {
                    // The date is copied as a date value, so the new property has the same type as
                    // the stored one.
                    entity.createProperty("packedTime").setDateValue(existingNewProperty.getDateValue());
                    changed = true;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        XMLValue newProperty = entity.tryGetProperty("packedTime");
        if (newProperty != null) {
            newProperty.deleteFromParent();
            changed = true;
        }
        return changed;
    }

    @NotNull
    public String getChangeId() {
        return "DeliveryPackedTimeAdapter";
    }
}
