/*
 * Maps a customer's notification flag between two model versions held as XML. upgrade copies
 * receivesNotifications into receivesPromotionalNotifications, and downgrade copies it the other
 * way. Neither method removes the source property, and each returns true only when that source
 * exists.
 */
package resto.front.compatibility;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер для обмена между разными версиями модели реплицируемых объектов.
 *
 * <p>ВАЖНО: Не удаляйте и не изменяйте этот класс - нужен для обратной совместимости версий.</p>
 */
public class CustomerReceivesPromotionalNotificationsAdapter implements ModelChangeAdapter {

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.singleton("Customer");
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("Customer");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        XMLValue oldProperty = entity.tryGetProperty("receivesNotifications");
        if (oldProperty != null) {
            // copy receivesNotifications to receivesPromotionalNotifications
            entity.getOrCreateProperty("receivesPromotionalNotifications",
                p -> p.setBooleanValue(oldProperty.getBooleanValue()));
            // Reported as changed whenever the source exists, without comparing the old and new
            // values.
            return true;
        }
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Mirrors upgrade: when receivesPromotionalNotifications is absent, the entity is left
        // untouched and false is returned.
        XMLValue newProperty = entity.tryGetProperty("receivesPromotionalNotifications");
        if (newProperty != null) {
            // copy receivesPromotionalNotifications to receivesNotifications
            entity.getOrCreateProperty("receivesNotifications", p -> p.setBooleanValue(newProperty.getBooleanValue()));
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "CustomerReceivesPromotionalNotificationsAdapter";
    }
}
