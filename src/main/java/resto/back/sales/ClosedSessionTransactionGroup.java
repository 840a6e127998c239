/*
 * Group a cash-session transaction is shown under when a closed session is accepted: pay-ins,
 * pay-outs, card payments and credit payments.
 */
package resto.back.sales;

import resto.db.DataClass;

@DataClass
public enum ClosedSessionTransactionGroup {
    PAYIN,
    PAYOUT,
    CARD,
    CREDIT
}
