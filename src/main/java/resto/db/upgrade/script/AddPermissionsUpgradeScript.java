/*
 * Adds a fixed set of permissions, all with one fixed state, to every User and Role, skipping any
 * permission the owner already has. Passing an empty list to the base makes it iterate all users
 * and roles rather than a filtered subset. The same logic is also reachable through the static
 * addPermissionOldScripts for callers that hold only an entity.
 */
package resto.db.upgrade.script;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

/**
 * Класс, позволяющий добавить список прав сотруднику.
 */
@Deprecated
public abstract class AddPermissionsUpgradeScript extends BaseAddPermissionsUpgradeScript {
    @NotNull
    private final Collection<String> permissionsToAdd;

    @NotNull
    private final String permissionState;

    /**
     * Создает экземпляр класса,
     * позволяющий добавить права {@code permissionsToAdd}.
     * @param permissionsToAdd  права доступа, которрые нужно добавить
     * @param permissionState   разрешено/запрещено/объекты под его ответственностью
     */
    protected AddPermissionsUpgradeScript(@NotNull Collection<String> permissionsToAdd, @NotNull String permissionState) {
        // An empty list makes getPermissionOwnersForUpdate take the iterateAll branch, so every
        // User and Role is visited.
        super(Collections.emptyList());
        this.permissionsToAdd = permissionsToAdd;
        this.permissionState = permissionState;
    }

    @Override
    protected boolean updatePermissionOwner(@NotNull XMLEntity entity) {
        // Delegates to the shared static routine, using the permissions and state fixed at
        // construction.
        return addPermission(entity, permissionsToAdd, permissionState);
    }

    @Deprecated
    public static boolean addPermissionOldScripts(@NotNull XMLEntity entity, @NotNull Collection<String> permissionsToAdd, @NotNull String permissionState) {
        // Gives direct access to the routine without an instance or the base's query and
        // replication steps.
        return addPermission(entity, permissionsToAdd, permissionState);
    }

    private static boolean addPermission(@NotNull XMLEntity entity, @NotNull Collection<String> permissionsToAdd, @NotNull String permissionState) {
        XMLValue permissionsProperty = getPermissionsProperty(entity);
        if (permissionsProperty == null) {
            // Unlike the other permission scripts, an owner with no permissions property gets one
            // created, so it still receives the new permissions.
            permissionsProperty = createPermissionsProperty(entity);
        }

        // Декодируем права.
        Map<String, String> permissionsMap = decodeMap(permissionsProperty.getMapValue());

        // Добаяляем привилегию при отсутствии.
        boolean changed = false;
        for (String newPermission : permissionsToAdd) {
            // A permission already present keeps its current state.
            if (!permissionsMap.containsKey(newPermission)) {
                permissionsMap.put(newPermission, permissionState);
                changed = true;
            }
        }

        // Если вносились изменения, то кодируем опять. Иначе нет изменений.
        if (changed) {
            permissionsProperty.setMapValue(encodeMap(permissionsMap));
        }

        // Callers write the entity back only when this is true.
        return changed;
    }
}
