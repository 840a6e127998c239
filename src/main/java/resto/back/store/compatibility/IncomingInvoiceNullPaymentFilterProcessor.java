/*
 * Keeps zero-sum invoice-payment accounting transactions out of replication and lets every other
 * transaction through. The decision rests only on the transaction's type and sum.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.TransactionType;
import resto.replication.processor.AbstractDataProcessor;
import resto.utils.DecimalUtils;

/**
 * Фильтрует бессмысленные транзакции-проводки на предмет необходимости их реплицировать.
 */
public class IncomingInvoiceNullPaymentFilterProcessor extends AbstractDataProcessor<AccountingTransaction> {
    public IncomingInvoiceNullPaymentFilterProcessor() {
        super(AccountingTransaction.class);
    }

    @Override
    public boolean isReplicatable(@NotNull AccountingTransaction o) {
        // For example, INVOICE_PAYMENT with sum 0 gives false, while INVOICE_PAYMENT with sum 10,
        // or any other type with sum 0, gives true.
        return o.getType() != TransactionType.INVOICE_PAYMENT || !DecimalUtils.isZero(o.getSum());
    }

    @Override
    public String getChangeId() {
        return "IncomingInvoiceNullPaymentFilterProcessor";
    }
}
