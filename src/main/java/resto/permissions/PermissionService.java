/*
 * Remote "permission" service that exposes @Op operations to change role and user permissions,
 * passwords and role membership. The permission setters validate each state with
 * checkPermissionState before storing it. The single-permission setters fire a change event for
 * that one permission, while the bulk setters store every map entry and fire one aggregate event
 * after the loop. setPasswordForUser refuses to run when an overridden hash exists. Otherwise it
 * encodes the incoming SHA-1 hash, stores it, copies it to emergency properties for a system
 * administrator, and fires a password-changed event.
 */
package resto.permissions;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoEmergencyProperties;
import resto.RestoException;
import resto.caller.Arg;
import resto.caller.Op;
import resto.event.BackEvents;
import resto.front.Role;
import resto.front.User;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.RemoteService;
import resto.scripts.RestoUserDetailsService;
import resto.security.passwords.RestoPasswordEncoder;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "permission")

public class PermissionService {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    @Op
    public static void setPermissionForRole(@Arg("role") @NotNull Role role,
                                            @Arg("permission") Permission permission,
                                            @Arg("state") PermissionState state) {
        // Validation comes before the save, so an invalid state leaves the role unchanged and
        // fires no event.
        checkPermissionState(state, permission);
        role.setPermission(permission, state); // сохраняем разрешение
        BackEvents.firePermissionChanged(role, permission, state); // создаем событие
    }

    @Op
    public static void setPermissionsForRole(@Arg("role") @NotNull Role role,
                                             @Arg("permissionsMap") @NotNull Map<Permission, PermissionState> permissionsMap) {

        // If an entry fails validation, the entries visited before it are already stored on the
        // role, and no event fires because firePermissionsChanged runs only after the loop
        // completes.
        for (Map.Entry<Permission, PermissionState> pair : permissionsMap.entrySet()) {
            Permission permission = pair.getKey();
            PermissionState state = pair.getValue();
            checkPermissionState(state, permission);
            role.setPermission(permission, state);              // сохраняем разрешение
        }

        // This fires even for an empty map, where nothing was changed.
        BackEvents.firePermissionsChanged(role);
    }

    private static void checkPermissionState(PermissionState state, Permission permission) {
        // Only WHERE_RESPONSIBLE is restricted, and it needs isResponsiblePermission() to be true;
        // every other state passes, and so does a null state, because the == comparison is false
        // for null.
        if (state == PermissionState.WHERE_RESPONSIBLE && !permission.isResponsiblePermission()) {
            throw RestoException.format(
                    "PermissionState.WHERE_RESPONSIBLE is only allowed for responsible permission"
            );
        }
    }

    @Op
    public static void setPermissionForUser(@Arg("user") @NotNull User user,
                                            @Arg("permission") @NotNull Permission permission,
                                            @Arg("state") @NotNull PermissionState state) {
        // The same validation runs before the store and the event, as for roles.
        checkPermissionState(state, permission);

        user.setPermission(permission, state); // сохраняем разрешение
        BackEvents.firePermissionChanged(user, permission, state); // создаем событие
    }

    /**
     * установка разрешений для пользователя
     *
     * @param user           пользователь, которому выставляем разрешения
     * @param permissionsMap - состояния разрешений для данного пользователя
     */
    @Op
    public static void setPermissionsForUser(@Arg("user") @NotNull User user,
                                             @Arg("permissionsMap") @NotNull Map<Permission, PermissionState> permissionsMap) {

        // This loop has the same partial-store behaviour as the role variant when a later entry
        // fails validation.
        for (Map.Entry<Permission, PermissionState> pair : permissionsMap.entrySet()) {
            Permission permission = pair.getKey();
            PermissionState state = pair.getValue();
            checkPermissionState(state, permission);
            user.setPermission(permission, state); // сохраняем разрешение
        }

        BackEvents.firePermissionsChanged(user);
    }

    @Op
    public static void setPasswordForUser(@Arg("user") User user, @Arg("passwordSha1Hash") String passwordSha1Hash) {
        // A non-blank override for this login stops the change before anything is encoded or
        // stored.
        String overriddenPasswordHash = RestoUserDetailsService.overrideSavedPasswordHash(user.getLoginName(), "");
        if (!StringUtils.isBlank(overriddenPasswordHash)) {
            throw DisplayableException.message(RestoServerErrors.CantChangeUserPasswordBecauseItsOverridden)
                    .format("Can't change password because overridden password found for user: %s", user.getLoginName());
        }
        // The encoded value, not the raw incoming hash, is what gets stored on the user and copied
        // to emergency properties.
        String encodedPasswordHash = RestoPasswordEncoder.encodeSha1(passwordSha1Hash);

        user.setPasswordHash(encodedPasswordHash);

        // для системного администратора хеш пароля сохраняется также в аварийные настройки
        if (user.isSystem() && user.isAdministrator()) {
            try {
                // The property is set before the save; an IOException is only logged, so the
                // user's new hash stays in place and the event still fires.
                RestoEmergencyProperties.getInstance().setProperty("sysadmin-pass-hash", encodedPasswordHash);
                RestoEmergencyProperties.getInstance().saveProperties();
            } catch (IOException e) {
                LOG.warn.format(e, "Cannot save 'emergency properties' for system restore");
            }
        }

        // The event fires last, after the hash is stored and the emergency save has been
        // attempted.
        BackEvents.firePasswordChanged(user);
    }

    @Op
    public static void setMainRole(@Arg("user") @NotNull User user, @Arg("role") @NotNull Role role) {
        // Unlike the permission setters, the role operations do no validation and fire no event.
        user.setMainRole(role);
    }

    @Op
    public static void addRole(@Arg("user") @NotNull User user, @Arg("role") @NotNull Role role) {
        user.addRole(role);
    }

    @Op
    public static void removeRole(@Arg("user") @NotNull User user, @Arg("role") @NotNull Role role) {
        user.removeRole(role);
    }
}
