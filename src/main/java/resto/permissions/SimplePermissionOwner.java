/*
 * Base of the stored permission owners (User, Role): a named persisted entity with an
 * administrator flag and a map from Permission to PermissionState, saved as the "permissions"
 * field. Permissions absent from the map are in the DEFAULT state. Subclasses decide how their own
 * states combine with others in hasPermission; this class answers for its own map only.
 */
package resto.permissions;

import com.google.common.base.Predicate;

import java.util.EnumMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.Updatable;
import resto.localization.LocalizedMessages;
import resto.utils.Exceptions;

@DataClass
public abstract class SimplePermissionOwner extends LocalizableNamePersistedEntity implements PermissionOwner {

    @Updatable
    @DefaultBool(false)
    private boolean administrator;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Permission, PermissionState> permissions = new EnumMap<>(Permission.class);

    protected SimplePermissionOwner() {
    }

    protected SimplePermissionOwner(@org.jetbrains.annotations.NotNull Guid id) {
        super(id, "");
    }

    protected SimplePermissionOwner(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String name) {
        super(id, name);
    }

    protected SimplePermissionOwner(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull LocalizedMessages resourceId) {
        super(id, resourceId);
    }

    public boolean isAdministrator() {
        return administrator;
    }

    public void setAdministrator(boolean administrator) {
        updating();
        this.administrator = administrator;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Map<Permission, PermissionState> getPermissions() {
        return permissions;
    }

    public void setPermissions(@org.jetbrains.annotations.NotNull Map<Permission, PermissionState> permissions) {
        updating();
        this.permissions = new EnumMap<>(Permission.class);
        this.permissions.putAll(permissions);
        update();
    }

    /**
     * Задаёт состояние разрешения; DEFAULT убирает разрешение из набора.
     */
    public void setPermission(@org.jetbrains.annotations.NotNull Permission permission, @Nullable PermissionState state) {
        updating();
        if (state == null || state == PermissionState.DEFAULT) {
            permissions.remove(permission);
        } else {
            permissions.put(permission, state);
        }
        update();
    }

    /**
     * Добавляет (перезаписывает) состояния разрешений из переданного набора.
     */
    public void addPermissions(@org.jetbrains.annotations.NotNull Map<Permission, PermissionState> newPermissions) {
        updating();
        for (Map.Entry<Permission, PermissionState> entry : newPermissions.entrySet()) {
            if (entry.getValue() == null || entry.getValue() == PermissionState.DEFAULT) {
                permissions.remove(entry.getKey());
            } else {
                permissions.put(entry.getKey(), entry.getValue());
            }
        }
        update();
    }

    @org.jetbrains.annotations.NotNull
    public PermissionState getPermissionState(@Nullable Permission permission) {
        PermissionState state = permission == null ? null : permissions.get(permission);
        return state == null ? PermissionState.DEFAULT : state;
    }

    /**
     * An administrator holds every permission, as PermissionHelper treats it: nothing is denied to it.
     */
    public boolean denied(@Nullable Permission permission) {
        return !administrator && getPermissionState(permission) == PermissionState.DENY;
    }

    public boolean allowed(@Nullable Permission permission) {
        return administrator || getPermissionState(permission) == PermissionState.ALLOW;
    }

    /**
     * Разрешено полностью или там, где владелец ответственный.
     */
    public boolean allowedWhereResponsible(@Nullable Permission permission) {
        PermissionState state = getPermissionState(permission);
        return administrator || state == PermissionState.ALLOW || state == PermissionState.WHERE_RESPONSIBLE;
    }

    protected static void checkResponsiblePermission(@Nullable Permission permission) {
        if (permission == null || !permission.isResponsiblePermission()) {
            throw Exceptions.illegalArgument("Permission %s is not a responsible permission", permission);
        }
    }

    @Override
    public Predicate<Permission> createAllowedPermissionPredicate() {
        return this::hasPermission;
    }
}
