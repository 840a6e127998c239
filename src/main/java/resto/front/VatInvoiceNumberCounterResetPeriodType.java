/*
 * When the counter of VAT invoice numbers starts again: never, or every year.
 */
package resto.front;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum VatInvoiceNumberCounterResetPeriodType {
    NEVER,
    EVERY_YEAR
}
