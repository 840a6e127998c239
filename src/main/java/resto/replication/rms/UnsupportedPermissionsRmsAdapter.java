/*
 * Removes from the permissions map of a Role or User value every entry whose key is not the name
 * of a current Permission constant. The filtered map is written back only when something was
 * dropped, and process returns whether anything was.
 */
package resto.replication.rms;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.permissions.Permission;
import resto.replication.conversion.RmsModelChangeAdapter;

public class UnsupportedPermissionsRmsAdapter implements RmsModelChangeAdapter {

    /**
     * Built once from Permission.values(), so a key matches only if its string value equals a
     * constant name exactly.
     */
    private static final Set<String> SUPPORTED_PERMISSIONS = new HashSet<>();

    static {
        for (Permission permission : Permission.values()) {
            SUPPORTED_PERMISSIONS.add(permission.name());
        }
    }

    @Override
    @NotNull
    public Set<String> getClasses() {
        return CLASSES;
    }

    @Override
    public boolean process(@NotNull XMLValue permissionOwner) {
        XMLValue permissionsProperty = permissionOwner.tryGetChild("permissions");

        // A missing permissions child, or one holding a null value, leaves the owner untouched and
        // reports no change.
        if (permissionsProperty == null || permissionsProperty.isNull()) {
            return false;
        }

        Map<XMLValue, XMLValue> permissionsMap =
                new HashMap<>(permissionsProperty.getMapValue());

        boolean changed = permissionsMap.entrySet()
                .removeIf(entry -> !SUPPORTED_PERMISSIONS.contains(entry.getKey().getStringValue()));

        if (changed) {
            permissionsProperty.setMapValue(permissionsMap);
        }

        return changed;
    }

    private static final Set<String> CLASSES = Sets.newHashSet("Role", "User");
}
