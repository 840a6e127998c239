/*
 * Outcome of a client's connection to the server, sent back to the client in the authorization
 * result header: success, or why the request was refused.
 */
package resto.back.security;

public enum ConnectionResult {
    SUCCESS,
    AUTH_FAILED,
    INCORRECT_BACK_VERSION,
    INCORRECT_SERVER_VERSION,
    TERMINAL_NOT_REGISTERED,
    WRONG_EDITION,
    WAITING_LICENSE,
    LICENSE_EXPIRED,
    DB_UPGRADING,
    SERVER_STARTING_UP,
    CONNECTION_ERROR,
    INTERNAL_ERROR
}
