/*
 * Result type for deleting a scheduled payment: an OperationResult that takes the payment's Guid
 * as its first type argument and ScheduledPayment as its second, with the id passed to the
 * superclass.
 */
package resto.back.payments.schedule.result;

import org.jetbrains.annotations.NotNull;

import resto.back.payments.schedule.OperationResult;
import resto.back.payments.schedule.ScheduledPayment;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class DeletePaymentResult extends OperationResult<Guid, ScheduledPayment> {

    @ConstructorWithoutArgs
    protected DeletePaymentResult() {
    }

    public DeletePaymentResult(@NotNull Guid id) {
        super(id);
    }
}
