/*
 * Result type for generating payments from a scheduled payment request: an OperationResult that
 * takes AbstractScheduledPaymentRequest as its first type argument and AbstractScheduledPayment as
 * its second. One constructor passes only the request to the superclass, and the other also passes
 * the generated payment.
 */
package resto.back.payments.schedule.result;

import org.jetbrains.annotations.NotNull;

import resto.back.payments.schedule.AbstractScheduledPayment;
import resto.back.payments.schedule.AbstractScheduledPaymentRequest;
import resto.back.payments.schedule.OperationResult;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class GeneratePaymentsResult extends OperationResult<AbstractScheduledPaymentRequest, AbstractScheduledPayment> {
    @ConstructorWithoutArgs
    protected GeneratePaymentsResult() {
    }

    public GeneratePaymentsResult(@NotNull AbstractScheduledPaymentRequest paymentRequest) {
        super(paymentRequest);
    }

    /**
     * Passes both the request and the payment to the two-argument OperationResult constructor.
     */
    public GeneratePaymentsResult(
            @NotNull AbstractScheduledPaymentRequest paymentRequest,
            @NotNull AbstractScheduledPayment payment) {
        super(paymentRequest, payment);
    }
}
