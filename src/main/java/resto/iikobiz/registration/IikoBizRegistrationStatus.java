/*
 * TODO-P8 header
 */
package resto.iikobiz.registration;

public enum IikoBizRegistrationStatus {
    DUPLICATE_ORGANIZATION_NAME,
    INVALID_PASSWORD_FOR_EXISTING_USER,
    REGISTRATION_SUCCESS,
    UNKNOWN,
    UNSUPPORTED_CURRENCY
}
