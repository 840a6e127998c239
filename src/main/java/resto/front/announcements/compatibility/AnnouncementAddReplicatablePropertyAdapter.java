/*
 * Converts serialized Announcement entities between model versions by adding a "replicatable" flag
 * under the nested "properties" element on upgrade and removing it on downgrade. Both directions
 * apply to the same class set and always report success.
 */
package resto.front.announcements.compatibility;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Туда-сюда для поля "replicatable" у объявления
 */
public class AnnouncementAddReplicatablePropertyAdapter implements ModelChangeAdapter {
    private static final Set<String> APPLICABLE_CLASSES = ImmutableSet.of(
            "Announcement"
    );
    /**
     * Returned by getChangeId to identify this conversion.
     */
    private static final String CHANGE_ID = "AnnouncementAddReplicatablePropertyAdapter";
    private static final String NEW_PROPERTY = "replicatable";

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return APPLICABLE_CLASSES;
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return APPLICABLE_CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        XMLValue properties = entity.tryCreateProperty("properties");

        // Добавляем
        XMLValue property = properties.tryCreateProperty(NEW_PROPERTY);
        // Always written as true, whatever value the field already had.
        property.setBooleanValue(true);

        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // Downgrade relies on the entity already having a "properties" element.
        XMLValue properties = entity.getProperty("properties");

        properties.tryDeleteProperty(NEW_PROPERTY);

        return true;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
