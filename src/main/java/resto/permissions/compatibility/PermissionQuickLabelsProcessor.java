/*
 * Supplies the shared permissions processor with a fixed identifier and a one-element set holding
 * the quick menu permission.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionQuickLabelsProcessor extends PermissionsBackCompatibilityProcessor {
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_VIEW_QUICK_MENU);

    /**
     * Конструктор.
     */
    protected PermissionQuickLabelsProcessor(@NotNull EntityManager em) {
        // The constructor is protected, so instances come only from this package or from
        // subclasses.
        super(em, "PermissionQuickLabelProcessor", NEW_PERMISSIONS);
    }
}
