/*
 * Acceptance status of a closed cash session in the close sessions export.
 */
package resto.api.v1.closeSessions.dto;

public enum ClosedSessionStatusDto {
    ACCEPTED,
    UNACCEPTED,
    HASWARNINGS
}
