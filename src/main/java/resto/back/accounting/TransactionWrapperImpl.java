/*
 * Presents one side of an AccountingTransaction, chosen by toFlag, as a TransactionWrapper. The to
 * side sees the transaction's sum and Nds sum as stored, and the from side sees them negated. The
 * setters apply the same sign rule, so both sides write the one shared transaction. The
 * counterpart is a fresh wrapper of the opposite side, and wrap() turns a stream of transactions
 * into a stream of both their sides.
 */
package resto.back.accounting;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

/** Обёртка над одной из сторон транзакции. */
public class TransactionWrapperImpl extends AbstractTransactionWrapper {

    @NotNull
    private final AccountingTransaction transaction;

    public TransactionWrapperImpl(@NotNull AccountingTransaction transaction, boolean toFlag) {
        super(toFlag);
        this.transaction = transaction;
    }

    @Override
    @NotNull
    public Collection<TransactionWrapper> getCounterParts() {
        // A new instance on each call; it compares equal to any other wrapper of the same
        // transaction id and side because of equals below.
        TransactionWrapper counterTransaction = new TransactionWrapperImpl(this.transaction, !this.toFlag);
        return Collections.singleton(counterTransaction);
    }

    @Override
    @NotNull
    public AccountingTransaction get() {
        return transaction;
    }

    @Override
    @NotNull
    public AccountingTransactionPart getTransactionPart() {
        return transaction.getPart(toFlag);
    }

    @Override
    @NotNull
    public AccountingTransactionPart getSecondaryPart() {
        return transaction.getPart(!toFlag);
    }


    @Override
    @NotNull
    public BigDecimal getSum() {
        BigDecimal sum = get().getSum();
        // Example: a stored sum of 100 reads as 100 on the to side and -100 on the from side.
        return toFlag ? sum : sum.negate();
    }

    /**
     * Метод, исключительно для удобства, использовать аккуратно. Например,
     * для установки суммы для обоих сторон одним махом
     * @param newSum новый размер суммы
     */
    @Override
    public void setSum(@NotNull BigDecimal newSum) {
        get().setSum(toFlag ? newSum : newSum.negate());
    }

    @Override
    @NotNull
    public BigDecimal getSumNds() {
        BigDecimal sumNds = get().getSumNds();
        return toFlag ? sumNds : sumNds.negate();
    }

    /**
     * Метод, исключительно для удобства, использовать аккуратно. Например,
     * для установки суммы НДС для обоих сторон одним махом
     * @param newSumNds новый размер суммы НДС
     */
    @Override
    public void setSumNds(@Nullable BigDecimal newSumNds) {
        // Null is stored as is, since there is no sign to apply.
        if (newSumNds == null) {
            get().setSumNds(null);
        } else {
            get().setSumNds(toFlag ? newSumNds : newSumNds.negate());
        }
    }

    @Override
    @NotNull
    public Date getDate() {
         return get().getDate();
    }

    public long getDateMillis() {
        return transaction.getDate().getTime();
    }


    public int getRevision() {
        return transaction.getRevision();
    }

    @Override
    public String toString() {
        return super.toString() + " " + get().getId();
    }

    @Override
    @NotNull
    public Guid getId() {
        return get().getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TransactionWrapperImpl that = (TransactionWrapperImpl) o;

        // Identity is the transaction id plus the side, so the two sides of one transaction are
        // distinct while separately created wrappers of the same side are equal; hashCode uses the
        // same two values.
        return toFlag == that.toFlag && transaction.getId().equals(that.transaction.getId());
    }

    @Override
    public int hashCode() {
        int result = transaction.getId().hashCode();
        result = 31 * result + (toFlag ? 1 : 0);
        return result;
    }

    public static Iterator<TransactionWrapper> wrap(final Iterator<AccountingTransaction> iterator) {
        return new Iterator<TransactionWrapper>() {

            private AccountingTransaction current;

            public boolean hasNext() {
                // Still true after the source is exhausted while the to side of the last
                // transaction is pending.
                return current != null || iterator.hasNext();
            }

            public TransactionWrapper next() {
                // Each transaction is emitted twice, from side first and then to side:
                // transactions A and B yield A-from, A-to, B-from, B-to.
                if (current != null) {
                    TransactionWrapper wrapper = new TransactionWrapperImpl(current, true);
                    current = null;
                    return wrapper;
                } else {
                    current = iterator.next();
                    return new TransactionWrapperImpl(current, false);
                }
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

}
