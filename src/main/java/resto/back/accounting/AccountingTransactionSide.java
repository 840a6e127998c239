/*
 * Side of an accounting transaction in OLAP reports: the debit (from) side or the credit (to)
 * side.
 */
package resto.back.accounting;

public enum AccountingTransactionSide {
    DEBIT,
    CREDIT
}
