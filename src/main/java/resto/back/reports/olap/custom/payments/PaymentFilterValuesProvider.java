/*
 * Filter values of a payment transaction strategy: the result function's value for a transaction
 * of each payment type, plus its value for an order without transactions. The values are read
 * from the payment types currently known, so they are never cached. A value cannot be turned back
 * into query values, so the filter runs in memory.
 */
package resto.back.reports.olap.custom.payments;

import com.google.common.base.Function;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.OrderPaymentTransaction;
import resto.back.reports.olap.engine.FilteringValuesProvider;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.payment.PaymentType;

public class PaymentFilterValuesProvider<T extends Comparable<?>, E> implements FilteringValuesProvider<T, E> {
    @NotNull
    private final TransactionResultFunction<T> transactionResultFunction;

    public PaymentFilterValuesProvider(@NotNull TransactionResultFunction<T> transactionResultFunction) {
        this.transactionResultFunction = transactionResultFunction;
    }

    @Override
    public boolean isActual(int revision) {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<T> getValues(ReportBuilder reportBuilder, int revision) {
        Set<T> result = new TreeSet<>((Ordering) Ordering.natural().nullsFirst());
        for (PaymentType paymentType : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(PaymentType.class)) {
            TransactionInfo transactionInfo = new TransactionInfo();
            transactionInfo.put(OrderPaymentTransaction.PAYMENT_TYPE, paymentType);
            result.add(transactionResultFunction.apply(transactionInfo));
        }
        result.add(transactionResultFunction.apply(null));
        return result;
    }

    @Nullable
    @Override
    public Function<T, Collection<E>> getInverseFunction() {
        return null;
    }
}
