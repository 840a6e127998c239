/*
 * What happens to an external delivery order that fails the automatic terminal assignment checks:
 * it is rejected, or it is accepted with a problem set on it.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ActionOnValidationRejection {
    REJECT,
    CREATE_PROBLEM
}
