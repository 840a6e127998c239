/*
 * The state an owner (user or role) gives one permission: left to the roles (DEFAULT), allowed,
 * denied, or allowed only where the owner is responsible, which only responsible permissions take.
 */
package resto.permissions;

import resto.db.DataClass;

/**
 * Состояние разрешения у владельца.
 */
@DataClass
public enum PermissionState {
    /** Не задано: решают роли. */
    DEFAULT,
    /** Разрешено. */
    ALLOW,
    /** Запрещено. */
    DENY,
    /** Разрешено там, где владелец ответственный. */
    WHERE_RESPONSIBLE
}
