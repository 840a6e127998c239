/*
 * Renames permission keys in the permissions map of User and Role entities held as XML values when
 * data moves between model versions. The constructor takes old-to-new names and builds the inverse
 * map. Upgrade renames with the first map and downgrade with the second, both through the same
 * doUpdate routine, so subclasses only choose the names.
 */
package resto.permissions.compatibility;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;
import resto.utils.Exceptions;

/**
 * Адаптер для обработки переименованных прав доступа.
 *
 * <p/>
 * Пример того, как можно использовать данный адаптер:
 * Если в более старой версии существовало право <tt>CAN_CHANGE_ORDER</tt>, а в нынешней его заменили
 * правом <tt>CAN_MODIFY_ORDER</tt>, то можно воспользоваться данным адаптером, предварительно создав свой класс-наследник
 */
public abstract class RenamedPermissionsCompatibilityAdapter implements ModelChangeAdapter {

    private final Map<String, String> newNameOldNameMap;
    private final Map<String, String> oldNameNewNameMap;

    /**
     * Опциональный конструктор для единичных переименований.
     */
    protected RenamedPermissionsCompatibilityAdapter(@NotNull String oldName, @NotNull String newName) {
        // Wraps the single pair in a one-entry map and delegates to the map constructor, so both
        // name maps are built the same way.
        this(new HashMap<String, String>() {{
            put(oldName, newName);
        }});
    }

    /**
     * The inverse map loses entries when two old names share a new name. For example, {A=C, B=C}
     * gives an inverse of size 1 against 2, and that is rejected because downgrade could not tell
     * which old name to restore.
     */
    protected RenamedPermissionsCompatibilityAdapter(Map<String, String> oldNameNewNameMap) {
        this.oldNameNewNameMap = oldNameNewNameMap;
        this.newNameOldNameMap = new HashMap<>();
        oldNameNewNameMap.forEach((k, v) -> newNameOldNameMap.put(v, k));

        if (newNameOldNameMap.size() != oldNameNewNameMap.size()) {
            throw Exceptions.illegalArgument("Duplicate new permission name(s) found");
        }
    }

    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return ImmutableSet.of("User", "Role");
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return ImmutableSet.of("User", "Role");
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        return doUpdate(entity, oldNameNewNameMap);
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return doUpdate(entity, newNameOldNameMap);
    }

    /**
     * Only keys found in the given map are renamed, and each key keeps its value. For example,
     * upgrade with {OLD=NEW} turns the entry OLD into NEW, and downgrade turns it back. The
     * property is written back, and true returned, only when at least one key matched.
     */
    private static boolean doUpdate(@NotNull XMLValue entity, @NotNull Map<String, String> renamedPermissions) {
        boolean changed = false;
        XMLValue permissionsProperty = entity.getProperty("permissions");
        Map<XMLValue, XMLValue> permissions = Maps.newHashMap(permissionsProperty.getMapValue());
        // rename matching permissions
        for (Map.Entry<XMLValue, XMLValue> entry : permissions.entrySet()) {
            String permissionName = entry.getKey().getStringValue();
            if (renamedPermissions.containsKey(permissionName)) {
                entry.getKey().setStringValue(renamedPermissions.get(permissionName));
                changed = true;
            }
        }
        if (changed) {
            permissionsProperty.setMapValue(permissions);
        }
        return changed;
    }
}
