/*
 * How the guest receives a cheque.
 */
package resto.config;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ChequeReceiveType {
    PRINT
}
