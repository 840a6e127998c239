/*
 * Supplies the superclass with a label and a set holding only CAN_CHANGE_COMMENT_PRINTED.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanChangeCommentPrintedProcessor extends PermissionsBackCompatibilityProcessor {

    /**
     * Every instance shares this one static set, so adding a constant here changes what all of
     * them pass.
     */
    private static final EnumSet<Permission> NEW_PERMISSIONS = EnumSet.of(Permission.CAN_CHANGE_COMMENT_PRINTED);

    protected PermissionCanChangeCommentPrintedProcessor(@NotNull EntityManager em) {
        super(em, "AddPermission CAN_CHANGE_COMMENT_PRINTED", NEW_PERMISSIONS);
    }
}
