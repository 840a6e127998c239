/*
 * Supplies the superclass with the entity manager, a label and the one permission
 * CAN_CREATE_PRODUCT_CATEGORY.
 */
package resto.permissions.compatibility;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.permissions.Permission;

public class PermissionCanCreateProductCategoryBackCompatibilityProcessor extends PermissionsBackCompatibilityProcessor {

    protected PermissionCanCreateProductCategoryBackCompatibilityProcessor(@NotNull EntityManager em) {
        // Here the label is the class name, and a new EnumSet is built for each instance.
        super(em, "PermissionCanCreateProductCategoryBackCompatibilityProcessor",
                EnumSet.of(Permission.CAN_CREATE_PRODUCT_CATEGORY));
    }

}
