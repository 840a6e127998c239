/*
 * Kind of line of an exported employee time sheet: schedule, actual attendance, confirmed
 * attendance, accounting sheet.
 */
package resto.transfer.documents.time;

import resto.db.DataClass;

@DataClass
public enum ExternalTimeJournalType {
    SCHEDULE,
    ACTUAL_ATTEDANCE,
    CONFIRMED_ATTEDANCE,
    ACCOUNTING_SHEET
}
