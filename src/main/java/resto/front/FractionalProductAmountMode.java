/*
 * Whether products may be ordered in fractional amounts.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum FractionalProductAmountMode {
    ALLOWED,
    FORBIDDEN
}
