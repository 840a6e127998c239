/*
 * Paper format delivery invoices are printed on: the cash register roll or an A4 sheet.
 */
package resto.front.delivery;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum DeliveryInvoiceFormat {
    ROLL,
    A4
}
