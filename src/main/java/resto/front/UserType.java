/*
 * Roles a user record can play: employee, supplier, client, plugin user, system user, internal
 * store or franchise connection group.
 */
package resto.front;

public enum UserType {
    EMPLOYEE,
    SUPPLIER,
    CLIENT,
    PLUGIN_USER,
    SYSTEM,
    INTERNAL_STORE,
    CONNECTION_GROUP
}
