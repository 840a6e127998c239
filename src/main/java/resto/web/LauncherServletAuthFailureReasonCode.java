/*
 * Why the launcher servlet refused a terminal: sent by name in the AUTH_FAILURE_REASON_CODE header
 * of a 401 answer.
 */
package resto.web;

import resto.db.DataClass;

@DataClass
public enum LauncherServletAuthFailureReasonCode {
    TERMINAL_NOT_REGISTERED,
    TERMINAL_LOCKED,
    LOGIN_OR_PASSWORD_INCORRECT,
    TERMINAL_TOKEN_INVALID
}
