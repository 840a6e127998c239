/*
 * Removes the listed permissions from each User and Role permission map, whatever their state. The
 * base always runs the update, and the same names narrow the owner query.
 */
package resto.db.upgrade.script;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Класс, позволяющий удалить список прав сотруднику.
 */
public abstract class RemovePermissionsUpgradeScript extends UpdatingPermissionUpgradeScript {

    @NotNull
    private final Collection<String> permissionsToRemove;

    protected RemovePermissionsUpgradeScript(@NotNull String... permissionsToRemove) {
        super(Arrays.asList(permissionsToRemove));
        // A separate fixed-size list view over the same varargs array.
        this.permissionsToRemove = Arrays.asList(permissionsToRemove);
    }

    @Override
    protected boolean updatePermissionOwner(@NotNull XMLEntity entity) {
        XMLValue permissionsProperty = getPermissionsProperty(entity);
        if (permissionsProperty == null) {
            return false;
        }

        // Декодируем права.
        Map<String, String> permissionsMap = decodeMap(permissionsProperty.getMapValue());
        // A change is found by comparing sizes. For example, a map of 5 with [A, X] removed and
        // only A present ends at 4, so it is re-encoded and written.
        int sizeBeforeChange = permissionsMap.size();

        // Удаляем право.
        permissionsToRemove.forEach(permissionsMap::remove);

        // Если вносились изменения, то кодируем опять. Иначе нет изменений.
        if (sizeBeforeChange == permissionsMap.size()) {
            // No listed permission was present, so the entity stays unwritten.
            return false;
        }

        permissionsProperty.setMapValue(encodeMap(permissionsMap));
        return true;
    }
}
