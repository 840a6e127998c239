/*
 * Whether a customer consented to the processing of personal data: unknown, given or revoked.
 */
package resto.customer;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum PersonalDataConsentStatus {
    UNKNOWN,
    GIVEN,
    REVOKED
}
