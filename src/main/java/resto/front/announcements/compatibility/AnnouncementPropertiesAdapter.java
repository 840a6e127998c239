/*
 * Converts Announcement XML between a flat layout and one where seven fields sit under a nested
 * "properties" element. Upgrade moves each listed field from the entity into "properties", and
 * downgrade moves them back and then drops "properties". Each move copies the value and deletes
 * the source, and skips fields that are absent.
 */
package resto.front.announcements.compatibility;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер для переноса полей объявления в вложенное поле "properties" и обратно.
 */
public class AnnouncementPropertiesAdapter implements ModelChangeAdapter {
    private static final Set<String> APPLICABLE_CLASSES = ImmutableSet.of(
            "Announcement"
    );
    private static final String CHANGE_ID = "AnnouncementPropertiesAdapter";
    /**
     * Both directions iterate this one list, so a name added here is moved both in and out.
     */
    private static final String[] PROPERTIES_TO_MOVE = new String[] {
            "priority",
            "visibleInFront",
            "visibleInOffice",
            "dateVisible",
            "departments",
            "roles",
            "users"
    };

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

        for (String propertyName : PROPERTIES_TO_MOVE) {
            tryMoveProperty(entity, properties, propertyName);
        }

        return true;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        XMLValue properties = entity.getProperty("properties");

        for (String propertyName : PROPERTIES_TO_MOVE) {
            tryMoveProperty(properties, entity, propertyName);
        }

        // Runs after the moves, so only fields not in the list are lost along with the element.
        entity.tryDeleteProperty("properties");

        return true;
    }

    private static void tryMoveProperty(@NotNull XMLValue source, @NotNull XMLValue target, @NotNull String name) {
        XMLValue value = source.tryGetProperty(name);

        if (value != null) {
            // Atomic values are carried through their string form; other values are carried as
            // their list of child values.
            if (value.isAtomic()) {
                target.getOrCreateProperty(name).setStringValue(value.getStringValue());
            } else {
                List<XMLValue> children = value.getCollectionValue();
                target.getOrCreateProperty(name).setCollectionValue(children);
            }
            // Deleting after copying leaves each field in only one place.
            source.tryDeleteProperty(name);
        }

    }

    @NotNull
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
