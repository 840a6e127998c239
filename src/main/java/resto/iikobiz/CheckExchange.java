/*
 * TODO-P8 header
 */
package resto.iikobiz;

public enum CheckExchange {
    ALLOWED,
    CHECK_DISABLED,
    NOT_ALLOWED,
    UNKNOWN
}
