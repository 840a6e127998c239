/*
 * Gender of a person (employee, customer, guest); NOT_SPECIFIED when unknown.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum Gender {
    NOT_SPECIFIED,
    MALE,
    FEMALE
}
