/*
 * Outcome of registering the organization in the cloud service: registered, or why not.
 */
package resto.iikobiz.registration;

public enum IikoBizRegistrationStatus {
    REGISTRATION_SUCCESS,
    UNSUPPORTED_CURRENCY,
    DUPLICATE_ORGANIZATION_NAME,
    INVALID_PASSWORD_FOR_EXISTING_USER,
    UNKNOWN
}
