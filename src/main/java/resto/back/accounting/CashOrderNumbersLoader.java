/*
 * Numbering source of one kind of cash order: tells which transaction types get such an order
 * and loads the cash order numbers those transactions took in a period, so the document numbering
 * can continue after them.
 */
package resto.back.accounting;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.numbering.DocumentNumbersLoader;
import resto.db.hibernate.HibernateUtil;

public class CashOrderNumbersLoader implements DocumentNumbersLoader {

    @NotNull
    private final Set<TransactionType> transactionTypes;

    public CashOrderNumbersLoader(@NotNull TransactionType first, TransactionType... rest) {
        this.transactionTypes = EnumSet.of(first, rest);
    }

    /**
     * Whether a transaction of this type is documented by this kind of cash order.
     */
    public boolean isCorrespondingTransactionType(@NotNull TransactionType type) {
        return transactionTypes.contains(type);
    }

    @Override
    public Collection<String> loadDocumentNumbers(Date dateFrom, Date dateTo) {
        return HibernateUtil.fetchAll(AccountingTransaction.class,
                HibernateUtil.and(
                        AccountingTransaction.DATE.betweenIncludingLower(dateFrom, dateTo),
                        AccountingTransaction.TYPE.isIn(transactionTypes),
                        AccountingTransaction.CASH_ORDER_NUMBER.isNotNull()),
                AccountingTransaction.CASH_ORDER_NUMBER.typedValue());
    }
}
