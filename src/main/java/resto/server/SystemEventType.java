/*
 * Kinds of server life events written to the SystemEvent table (names of at most 20 characters):
 * start, start failure and stop of the server, and the state of its database lock.
 */
package resto.server;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;

@DataClassEntityField
public enum SystemEventType implements EnumeratedAsString {
    SERVER_STARTING,
    SERVER_STARTED,
    SERVER_START_FAILED,
    SERVER_STOPPING,
    DB_LOCK_ACQUIRED,
    DB_LOCK_BREAKING,
    WATCHDOG_DB_LOCK
}
