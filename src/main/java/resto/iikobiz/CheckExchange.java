/*
 * Whether the cloud service allows this server to exchange data: allowed, not allowed, not known
 * (the check failed), or not checked because the check is switched off.
 */
package resto.iikobiz;

import resto.db.DataClass;

@DataClass
public enum CheckExchange {
    ALLOWED,
    NOT_ALLOWED,
    UNKNOWN,
    CHECK_DISABLED;

    public static CheckExchange fromBoolean(boolean allowed) {
        return allowed ? ALLOWED : NOT_ALLOWED;
    }
}
