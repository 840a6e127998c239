/*
 * Kind of a printed cheque a main template is set for: the bill (pre-cheque), the fiscal cheque
 * and the service cheque sent to the kitchen.
 */
package resto.front.print.cheque;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum ChequeType {
    BILL,
    CHEQUE,
    SERVICE_CHEQUE
}
