/*
 * State of a customer's personal data: none given, provided, or anonymized on request.
 */
package resto.front.customer;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum PersonalDataStatus {
    NONE,
    PROVIDED,
    ANONYMIZED
}
