/*
 * The `paymentConstraintsManager` RPC service: setting the constraint of a payment type and a discount type
 * creates it once, and setting it again for the same pair updates that one constraint instead of adding
 * another.
 */
package resto.config;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

class PaymentConstraintsManagerTest {

    @Test
    void setsOneConstraintPerPaymentAndDiscountType() {
        final PaymentType paymentType = ConfigRpc.read(() -> ConfigRpc.em().getAllNotDeletedCopy(PaymentType.class).get(0));
        final DiscountType discountType = ConfigRpc.read(() -> ConfigRpc.em().getAllNotDeletedCopy(DiscountType.class).get(0));
        final Method set = op(PaymentConstraintsManager.class, "setConstraint");
        ConfigRpc.call(set, arg(set, "paymentType", paymentType), arg(set, "discountType", discountType), arg(set, "isUnbound", true));
        ConfigRpc.call(set, arg(set, "paymentType", paymentType), arg(set, "discountType", discountType), arg(set, "isUnbound", false));

        final List<PaymentTypeDiscountConstraint> constraints = ConfigRpc.read(() -> PaymentConstraintsManager.getConstraints(true).stream()
                .filter(c -> c.getPaymentType().getId().equals(paymentType.getId())
                        && c.getDiscountType().getId().equals(discountType.getId()))
                .collect(Collectors.toList()));
        assertEquals(1, constraints.size());
        assertFalse(constraints.get(0).isUnbound());
    }
}
