/*
 * State of a terminal or cash register token: valid, revoked or deleted.
 */
package resto.devices;

public enum TerminalTokenStatus {
    VALID,
    REVOKED,
    DELETED
}
