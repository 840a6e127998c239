/*
 * Upgrades Group and RestaurantSection entities by clearing their link to a default table and, for
 * sections, emptying the table list. Downgrade is not supported and always returns false.
 */
package resto.replication.conversion;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;

public class GroupTableAdapter implements ModelChangeAdapter {

    /**
     * A public, mutable HashSet is returned directly by getUpgradeableClasses, so changes to it
     * change what the adapter claims to handle.
     */
    public static final HashSet<String> UPGRADEABLE_CLASSES =
            Sets.newHashSet("Group", "RestaurantSection");

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return UPGRADEABLE_CLASSES;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "GroupTableAdapter";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        switch (entity.getConcreteClassName()) {
            // A Group reports a change whenever defaultTable exists, even if its GUID was already
            // null.
            case "Group": {
                // Удаляем привязку к определенному столику
                XMLValue defaultTable = entity.tryGetProperty("defaultTable");
                if (defaultTable != null) {
                    defaultTable.setGuidValue(null);
                    return true;
                }
            }
            // Reached only when a Group has no defaultTable property, and ends in the final return
            // false.
            break;
            case "RestaurantSection": {
                boolean changed = false;

                XMLValue group = entity.tryGetProperty("group");
                // The section's defaultTable is cleared only when a group property exists. The
                // table list below is handled either way.
                if (group != null) {
                    // Удаляем привязку к определенному столику
                    XMLValue defaultTable = entity.tryGetProperty("defaultTable");
                    if (defaultTable != null) {
                        defaultTable.setGuidValue(null);
                        changed = true;
                    }
                }

                // Удаляем список столиков
                XMLValue tables = entity.tryGetProperty("tables");
                // Only a non-empty list is replaced, so a section with no tables and no cleared
                // default table returns false.
                if (tables != null && !tables.getCollectionValue().isEmpty()) {
                    tables.setCollectionValue(Collections.<XMLValue>emptyList());
                    changed = true;
                }

                return changed;
            }
        }

        // Class names other than the two listed fall through to here unchanged.
        return false;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }
}
