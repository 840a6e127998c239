/*
 * Group a cash-session transaction is shown under when a closed session is accepted: pay-ins,
 * pay-outs, card payments and credit payments.
 */
package resto.back.sales;

public enum ClosedSessionTransactionGroup {
    PAYIN,
    PAYOUT,
    CARD,
    CREDIT
}
