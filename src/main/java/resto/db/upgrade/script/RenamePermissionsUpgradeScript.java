/*
 * Renames permission keys in each User and Role permission map while keeping their states, and
 * always runs. The old names are passed to the base to narrow the owner query.
 */
package resto.db.upgrade.script;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Класс, позволяющий переименовать список прав сотруднику с сохранением разрешений.
 */
public abstract class RenamePermissionsUpgradeScript extends UpdatingPermissionUpgradeScript {

    /**
     * Переименовываемые привилегии.
     * Ключ — старое имя привилегии,
     * значение — новое имя привилегии.
     */
    @NotNull
    private final Map<String, String> permissionsToRename;

    /**
     * Создает скрипт обновления прав доступа сотрудника.
     * @param permissionsToRename пары старое имя и новое имя прав
     */
    protected RenamePermissionsUpgradeScript(@NotNull Map<String, String> permissionsToRename) {
        // The old names select owners. The map itself is stored by reference.
        super(permissionsToRename.keySet());
        this.permissionsToRename = permissionsToRename;
    }

    /**
     * Создает скрипт обновления прав доступа сотрудника.
     * @param permissionToRename   имя переименованного разрешения строго в таком виде,
     *                             как хранится в базе данных
     * @param newPermissionName    новое переименованное имя разрешения
     */
    protected RenamePermissionsUpgradeScript(@NotNull String permissionToRename, @NotNull String newPermissionName) {
        super(Collections.singletonList(permissionToRename));
        // A one-entry map lets the single rename share the loop used for the map form.
        permissionsToRename = new HashMap<>();
        permissionsToRename.put(permissionToRename, newPermissionName);
    }

    @Override
    protected boolean updatePermissionOwner(@NotNull XMLEntity entity) {
        XMLValue permissionsProperty = getPermissionsProperty(entity);
        if (permissionsProperty == null) {
            return false;
        }

        // Декодируем права.
        Map<String, String> permissionsMap = decodeMap(permissionsProperty.getMapValue());

        // Переименовываем отдельно привилегии с сохранением разрешения.
        boolean changed = false;
        for (String oldName : permissionsToRename.keySet()) {
            // Only old names the owner actually has are renamed; others are skipped without a
            // change.
            if (permissionsMap.containsKey(oldName)) {
                // The state moves to the new name. Example: {OLD=DENY} with OLD renamed to NEW
                // becomes {NEW=DENY}. An entry already under the new name takes the moved state.
                String permissionState = permissionsMap.remove(oldName);
                permissionsMap.put(permissionsToRename.get(oldName), permissionState);
                changed = true;
            }
        }

        // Если вносились изменения, то кодируем опять. Иначе нет изменений.
        if (changed) {
            permissionsProperty.setMapValue(encodeMap(permissionsMap));
        }

        // The base writes the entity only when at least one rename happened.
        return changed;
    }
}
