/*
 * State of a customer's personal data: none given, provided, or anonymized on request.
 */
package resto.front.customer;

import resto.db.DataClassEntityField;
import resto.db.hibernate.type.EnumeratedAsString;

@DataClassEntityField
public enum PersonalDataStatus implements EnumeratedAsString {
    NONE,
    PROVIDED,
    ANONYMIZED
}
