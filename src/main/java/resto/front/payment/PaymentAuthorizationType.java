/*
 * Authorization a payment type needs before it can be used.
 */
package resto.front.payment;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum PaymentAuthorizationType {
    EMPLOYEE
}
