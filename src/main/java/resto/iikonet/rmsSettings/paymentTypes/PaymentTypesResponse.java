/*
 * Response wrapper whose list of payment type DTOs callers fill through the getter.
 */
package resto.iikonet.rmsSettings.paymentTypes;

import com.google.common.collect.Lists;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PaymentTypesResponse {
    @NotNull
    private final List<PaymentType> paymentTypes = Lists.newArrayList();

    @NotNull
    public List<PaymentType> getPaymentTypes() {
        return paymentTypes;
    }
}
