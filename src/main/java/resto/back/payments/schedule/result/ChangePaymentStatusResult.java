/*
 * Result type for changing the status of a scheduled payment: an OperationResult that uses
 * AbstractScheduledPayment for both type arguments. Its constructor hands the payment to the
 * superclass.
 */
package resto.back.payments.schedule.result;

import org.jetbrains.annotations.NotNull;

import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.OperationResult;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class ChangePaymentStatusResult extends OperationResult<AbstractScheduledPayment, AbstractScheduledPayment> {

    @ConstructorWithoutArgs
    protected ChangePaymentStatusResult() {
    }

    public ChangePaymentStatusResult(@NotNull AbstractScheduledPayment payment) {
        super(payment);
    }
}
