/*
 * Registers the three plugin-visibility permissions with the base processor under its own change
 * id. During chain replication these permissions are reset to DEFAULT on export and restored from
 * the stored entity on import.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 * Обратная совместимость прав на показ плагинов.
 */
public class PermissionsShowPluginsBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.SHOW_ADMIN_PLUGINS,
            Permission.SHOW_PLUGINS_BUTTON,
            Permission.SHOW_USER_PLUGINS
    );
    public PermissionsShowPluginsBackCompatibilityProcessor(@NotNull EntityManager em) {
        super(em, "PermissionsShowPluginsBackCompatibilityProcessor", NEW_PERMISSIONS);
    }
}
