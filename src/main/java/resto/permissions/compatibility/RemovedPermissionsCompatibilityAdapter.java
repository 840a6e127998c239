/*
 * Converts the permissions map of User and Role entities in XML form when data crosses between
 * model versions that differ by removed permissions. Upgrade strips the removed names from the
 * map, and downgrade recreates them by copying the value of a registered basic permission.
 * Subclasses pass the removed names to the constructor and then register basic-to-removed pairs
 * with copyOnDowngrade; with no pairs registered, downgrade does nothing. The removed-name set and
 * the multimap are the only state, and both directions read it.
 */
package resto.permissions.compatibility;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.replication.conversion.ModelChangeAdapter;

/**
 * Адаптер для обработки удаленных прав доступа.
 * <p/>
 * Позволяет обрабатывать лишние поля в старых версиях.
 */
public abstract class RemovedPermissionsCompatibilityAdapter implements ModelChangeAdapter {
    private static final Set<String> PERMISSION_OWNER_CLASSES = ImmutableSet.of("User", "Role");
    @VisibleForTesting
    static final String PROPERTY_PERMISSIONS = "permissions";


    /**
     * Имена удаленных прав; при upgrade они вырезаются из свойства {@code permissions}.
     */
    private final Set<String> removedPermissions;
    /**
     * Базовое право - удаленные права, получающие его значение при downgrade.
     */
    private final Multimap<String, String> basicToRemovedPermissionsMap = HashMultimap.create();

    /**
     * @param removedPermissions - имена удаленных прав в свойстве {@code permissions}
    */
    protected RemovedPermissionsCompatibilityAdapter(Set<String> removedPermissions) {
        this.removedPermissions = removedPermissions;
    }

    /**
     * При downgrade копировать значение basicPermission в removedPermission.
     *
     * {@code removedPermission} должно быть указано в {@link #removedPermissions}
     * и может копироваться только из одного базового права.
     */
    protected void copyOnDowngrade(String basicPermission, String removedPermission) {
        Preconditions.checkArgument(removedPermissions.contains(removedPermission));
        Preconditions.checkArgument(!basicToRemovedPermissionsMap.containsValue(removedPermission));
        basicToRemovedPermissionsMap.put(basicPermission, removedPermission);
    }


    @Override
    @NotNull
    public Set<String> getDowngradeableClasses() {
        return PERMISSION_OWNER_CLASSES;
    }

    @Override
    @NotNull
    public Set<String> getUpgradeableClasses() {
        return PERMISSION_OWNER_CLASSES;
    }

    @Override
    public boolean upgrade(@NotNull XMLValue entity) {
        boolean changed = false;
        XMLValue permissionsProperty = entity.getProperty(PROPERTY_PERMISSIONS);
        // Works on a copy and writes it back only when something was removed. An entity without
        // removed permissions is therefore left as is and reported unchanged.
        Map<XMLValue, XMLValue> permissions = Maps.newHashMap(permissionsProperty.getMapValue());
        // drop removed permissions
        Iterator<Map.Entry<XMLValue,XMLValue>> iterator = permissions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<XMLValue, XMLValue> entry = iterator.next();
           if (removedPermissions.contains(entry.getKey().getStringValue())) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            permissionsProperty.setMapValue(permissions);
        }
        return changed;
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        // With no registered pairs there is nothing to recreate, so the entity is reported
        // unchanged without reading its properties.
        if (basicToRemovedPermissionsMap.isEmpty()) {
            return false;
        }

        boolean changed = false;
        XMLValue permissionsProperty = entity.getProperty(PROPERTY_PERMISSIONS);
        Map<XMLValue, XMLValue> permissions = permissionsProperty.getMapValue();
        // New entries are collected separately, because adding to the map while iterating over its
        // entries would disturb the iteration.
        Map<XMLValue, XMLValue> permissionsToAdd = Maps.newHashMap();

        // if we added any permissions - we need to add them and store
        for (Map.Entry<XMLValue, XMLValue> entry : permissions.entrySet()) {
            Collection<String> removedPermissionsForCurrentBasicPermission
                    = basicToRemovedPermissionsMap.get(entry.getKey().getStringValue());

            // For example, after copyOnDowngrade("A", "B"), an entity holding A with some state
            // also gets B with that same state. Keys that are not basic permissions yield an empty
            // collection and are skipped.
            if (!removedPermissionsForCurrentBasicPermission.isEmpty()) {
                for (String removedPermission : removedPermissionsForCurrentBasicPermission) {
                    permissionsToAdd.put(XMLValue.newStringValue("k", removedPermission), entry.getValue());
                }
                changed = true;
            }
        }
        if (changed) {
            // The merged result is a fresh copy, so within this method the map returned by
            // getMapValue is never modified directly.
            permissions = Maps.newHashMap(permissions);
            permissions.putAll(permissionsToAdd);
            permissionsProperty.setMapValue(permissions);
        }
        return changed;
    }
}
