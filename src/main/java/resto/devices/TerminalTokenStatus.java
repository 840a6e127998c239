/*
 * State of a terminal or cash register token: valid, revoked or deleted.
 */
package resto.devices;

import resto.db.hibernate.type.WithEnumDbString;

public enum TerminalTokenStatus implements WithEnumDbString {
    VALID,
    REVOKED,
    DELETED;

    @Override
    public String getEnumDbString() {
        return name();
    }
}
