/*
 * Result type for fetching the transaction of a scheduled payment: an OperationResult that takes
 * AbstractScheduledPayment as its first type argument and ScheduledPaymentTransaction as its
 * second, with the payment passed to the superclass.
 */
package resto.back.payments.schedule.result;

import org.jetbrains.annotations.NotNull;

import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.OperationResult;
import resto.back.payments.schedule.ScheduledPaymentTransaction;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class GetTransactionResult extends OperationResult<AbstractScheduledPayment, ScheduledPaymentTransaction> {
    @ConstructorWithoutArgs
    protected GetTransactionResult() {
    }

    public GetTransactionResult(@NotNull AbstractScheduledPayment payment) {
        super(payment);
    }
}
