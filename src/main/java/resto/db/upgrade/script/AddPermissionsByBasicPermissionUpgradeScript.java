/*
 * For each User or Role, this script looks up listed basic permissions whose state is ALLOW, DENY
 * or WHERE_RESPONSIBLE and adds each one's dependent permissions with that same state, leaving any
 * permission the owner already holds untouched. Both constructors build a map from each basic
 * permission to its dependents and pass its keys to the base as the permission names used to
 * select owners. The base runUpgradeScript calls updatePermissionOwner once per owner and writes
 * the entity back only when it returns true. Updates happen only where
 * BaseAddPermissionsUpgradeScript allows them, on a chain server or standalone RMS.
 */
package resto.db.upgrade.script;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Класс, позволяющий добавлять список прав, для существующего простого права,
 * в соответствии с исходным статусом: разрешено (ALLOW) или запрещено (DENY).
 * Если для простого права указаных не проверяется,
 * то разрешения на проверяемы праваа не добавляются.
 */
public abstract class AddPermissionsByBasicPermissionUpgradeScript extends BaseAddPermissionsUpgradeScript {

    /**
     * Содержит пары: ключ - простое право, на котором проверяется владение,
     * значение - список прав, которые накладываются, в соответствии со статусом проверяемого права.
     */
    @NotNull
    private final Map<String, Collection<String>> permissionsToAddByBasicPermissions;

    /**
     * Создает экземпляр класса,
     * позволяющий добавить права {@code permissionsToAdd} объектам,
     * имеющим {@code basicPermission}.
     * @param basicPermission    простая привилегия
     * @param permissionsToAdd   список прав доступа, которрые нужно добавить прив наличии базового
     */
    protected AddPermissionsByBasicPermissionUpgradeScript(@NotNull String basicPermission,
                                                           @NotNull Collection<String> permissionsToAdd) {
        // The single basic permission becomes the existingPermissions list the base uses to choose
        // which owners to query.
        super(Collections.singletonList(basicPermission));
        // A one-entry map lets the single-permission case share the same update loop as the map
        // constructor.
        permissionsToAddByBasicPermissions = new HashMap<>();
        permissionsToAddByBasicPermissions.put(basicPermission, permissionsToAdd);
    }

    /**
     * Создает экземпляр класса,
     * позволяющий добавить права объектам,
     * имеющим базовое право.
     * @param permissionsToAddByBasicPermissions словарь пар: базовое право — список добавлемых прав.
     */
    protected AddPermissionsByBasicPermissionUpgradeScript(@NotNull Map<String, Collection<String>> permissionsToAddByBasicPermissions) {
        // keySet is a live view of the caller's map, so the query names and the lookup keys are
        // always the same set.
        super(permissionsToAddByBasicPermissions.keySet());
        // Stores the caller's map itself, so later changes to it affect this script.
        this.permissionsToAddByBasicPermissions = permissionsToAddByBasicPermissions;
    }

    @Override
    protected boolean updatePermissionOwner(@NotNull XMLEntity entity) {
        XMLValue permissionsProperty = getPermissionsProperty(entity);
        // An owner without a permissions property has no basic permission to check, so nothing is
        // added and nothing is written.
        if (permissionsProperty == null) {
            return false;
        }

        // Декодируем права.
        Map<String, String> permissionsMap = decodeMap(permissionsProperty.getMapValue());

        // Проверяем все базовые права, если основное разрешено (ALLOW) или запрещено (DENY).
        // В зависимости от статуса сдобавляются другие права.
        boolean changed = false;
        // Each basic permission is handled on its own. If two entries list the same dependent, the
        // first one iterated adds it and later ones see it as present, so the map's iteration
        // order decides which state wins.
        for (Map.Entry<String, Collection<String>> entry : permissionsToAddByBasicPermissions.entrySet()) {
            String basicPermission = entry.getKey();
            // This is null when the owner lacks the basic permission. Null is not among the
            // checked states, so no dependents are added.
            String basicPermissionState = permissionsMap.get(basicPermission);

            // Проверяем права в зависимости от состояния исходного права.
            if (PERMISSION_STATES_TO_CHECK.contains(basicPermissionState)) {
                // Добаяляем привилегии при наличии в соответствии со статусом разрешения.
                Collection<String> permissionsToAdd = entry.getValue();
                for (String permissionToAdd : permissionsToAdd) {
                    // Existing entries are never overwritten. Example: with A=DENY, dependents [B,
                    // C] and an existing B=ALLOW, only C=DENY is added, and changed becomes true.
                    if (!permissionsMap.containsKey(permissionToAdd)) {
                        permissionsMap.put(permissionToAdd, basicPermissionState);
                        changed = true;
                    }
                }
            }
        }

        // Если вносились изменения, то кодируем опять. Иначе нет изменений.
        if (changed) {
            // Re-encoding only after a change leaves untouched owners as they were, matching the
            // base's rule of writing only on true.
            permissionsProperty.setMapValue(encodeMap(permissionsMap));
        }

        // True makes the base call dao.update for this entity.
        return changed;
    }
}
