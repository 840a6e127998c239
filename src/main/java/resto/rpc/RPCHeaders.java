/*
 * Maps each enum constant to the HTTP header name used on the wire.
 */
package resto.rpc;

import resto.db.DataClass;

/**
 *  HTTP 1.1 request headers are case-insensitive.
 */
@DataClass
public enum RPCHeaders {
    LOGIN("X-Resto-LoginName"),
    PASSWORD_HASH("X-Resto-PasswordHash"),
    BACK_VERSION("X-Resto-BackVersion"),
    PROTOCOL_VERSION("X-Resto-Protocol-Version"),
    PROTOCOL_CHANGES("X-Resto-Protocol-Changes"),
    EDITION("X-Resto-ServerEdition"),
    TERMINAL_ID("X-Resto-TerminalId"),
    TERMINAL_TOKEN("X-Resto-TerminalToken"),
    AUTH_TYPE("X-Resto-AuthType"),
    AUTH_RESULT("X-Resto-AuthResult"),

    /**
     * It stays a constant so code using it keeps compiling, and its header text differs from
     * FRONT_LOGGED_IN_USER_ID's.
     */
    @Deprecated
    FRONT_LOGINED_USER_ID("X-Resto-FrontLoginedUserId"), //see FRONT_LOGGED_IN_USER_ID
    FRONT_LOGGED_IN_USER_ID("X-Resto-FrontLoggedInUserId"),

    CORRELATION_ID("X-Resto-CorrelationId"),
    LICENSE_HASH("X-Resto-License-Hash"),
    RESTRICTIONS_STATE_HASH("X-Resto-RestrictionsState-Hash"),
    OBTAINED_LICENSE_CONNECTIONS_IDS("X-Resto-ConnectionTokens"),
    SERVER_VERSION("X-Resto-ServerVersion");

    /**
     * The header text. getName returns it, while the built-in name() still returns the constant's
     * identifier, such as LOGIN.
     */
    private String name;

    RPCHeaders(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
