/*
 * Something that holds permissions (a user or a role) and answers whether it has one, in full or
 * only where it is responsible.
 */
package resto.permissions;

import com.google.common.base.Predicate;

public interface PermissionOwner {

    boolean hasPermission(Permission permission);

    boolean hasPermissionWhereResponsible(Permission permission);

    /**
     * Предикат, проверяющий наличие разрешения у владельца.
     */
    Predicate<Permission> createAllowedPermissionPredicate();
}
