/*
 * Outcome of a service call as sent to the client: success, a warning the user may confirm, an
 * error for the user, or an internal error.
 */
package resto.rpc;

import resto.db.DataClass;

@DataClass
public enum ServiceResultStatus {
    SUCCESS,
    RECOVERABLE_WARNING,
    DISPLAYABLE_ERROR,
    SYSTEM_ERROR
}
