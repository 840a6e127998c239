/*
 * The store reports whose layouts users save in the report manager.
 */
package resto.back.store;

import resto.db.DataClassEntityField;

@DataClassEntityField
public enum StoreReportManagerSetupType {
    COUNTERAGENT,
    CHEQUE,
    INCOMING_INVOICE,
    STORE_TURNOVER,
    STORE_OPERATIONS,
    CALCULATION_CARD
}
