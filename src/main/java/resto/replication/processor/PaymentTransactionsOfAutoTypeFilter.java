/*
 * Filters out certain automatically created payment transactions.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.front.CafeSetup;

public class PaymentTransactionsOfAutoTypeFilter extends AbstractDataProcessor<AccountingTransaction> {
    protected PaymentTransactionsOfAutoTypeFilter() {
        super(AccountingTransaction.class);
    }

    @Override
    public boolean isReplicatable(@NotNull AccountingTransaction at) {
        // A transaction is dropped only when all of these hold: its type is
        // INCOMING_SERVICE_PAYMENT or INVOICE_PAYMENT, it has a counteragentFrom, and its
        // accountFrom equals the cafe's moneyGivenOnAccount. For example, an INVOICE_PAYMENT with
        // no counteragent still replicates.
        return ((at.getType() != TransactionType.INCOMING_SERVICE_PAYMENT)
                && (at.getType() != TransactionType.INVOICE_PAYMENT))
                || (at.getCounteragentFrom() == null)
                || !at.getAccountFrom().equals(CafeSetup.getCafe().getAccounts().getMoneyGivenOnAccount());

    }

    @Override
    public String getChangeId() {
        return "PaymentTransactionsOfAutoTypeFilter";
    }
}
