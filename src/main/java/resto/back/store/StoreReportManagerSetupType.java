/*
 * The store reports whose layouts users save in the report manager.
 */
package resto.back.store;

public enum StoreReportManagerSetupType {
    COUNTERAGENT,
    CHEQUE,
    INCOMING_INVOICE,
    STORE_TURNOVER,
    STORE_OPERATIONS,
    CALCULATION_CARD
}
