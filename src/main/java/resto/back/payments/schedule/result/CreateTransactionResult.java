/*
 * Result type for creating a transaction from a scheduled payment: an OperationResult that takes
 * the AbstractScheduledPayment as its first type argument and ScheduledPaymentTransaction as its
 * second. The payment is handed to the superclass constructor.
 */
package resto.back.payments.schedule.result;

import org.jetbrains.annotations.NotNull;

import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.OperationResult;
import resto.back.payments.schedule.ScheduledPaymentTransaction;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class CreateTransactionResult extends OperationResult<AbstractScheduledPayment, ScheduledPaymentTransaction> {
    @ConstructorWithoutArgs
    protected CreateTransactionResult() {
    }

    public CreateTransactionResult(@NotNull AbstractScheduledPayment payment) {
        super(payment);
    }
}
