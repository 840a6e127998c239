/*
 * Passes the three budget permissions to PermissionsBackCompatibilityProcessor, so that roles
 * receive the new view, edit and status-edit rights.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

/**
 *         Чтобы у ролей появились новые атомарные права на просмотр и редактирование бюджетов
 */
public class PermissionBudgetCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * These are the view, edit and status-edit permissions for budgets.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(
            Permission.CAN_EDIT_BUDGET,
            Permission.CAN_EDIT_STATUS_BUDGET,
            Permission.CAN_VIEW_BUDGET
    );

    public PermissionBudgetCompatibilityProcessor(@NotNull EntityManager em) {
        // The change name string, with its space, is handed to the superclass unchanged.
        super(em,
                "AddPermissions CanViewOrEditBudgetPermissions",
                NEW_PERMISSIONS);
    }
}
