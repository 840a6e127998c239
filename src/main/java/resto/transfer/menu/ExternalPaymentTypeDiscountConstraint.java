/*
 * In the exchange format, allows or forbids a discount type together with a payment type: the
 * external keys of both types and the "unbound" flag. On import each record becomes a constraint
 * of the two resolved types; with PAYMENT_DISCOUNT_CONSTRAINT_ONLY_NEW a pair that already has a
 * constraint is left as it is, otherwise the stored constraint takes the imported flag.
 */
package resto.transfer.menu;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.config.PaymentConstraintsManager;
import resto.config.PaymentTypeDiscountConstraint;
import resto.db.DataClass;
import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentType;
import resto.transfer.ImportResolvingStrategy;
import resto.transfer.MappingConst;

@DataClass
public class ExternalPaymentTypeDiscountConstraint {

    private String paymentTypeId;

    private String discountTypeId;

    private boolean unbound;

    public ExternalPaymentTypeDiscountConstraint() {
    }

    public String getPaymentTypeId() {
        return paymentTypeId;
    }

    public String getDiscountTypeId() {
        return discountTypeId;
    }

    public boolean isUnbound() {
        return unbound;
    }

    /**
     * Ограничения, созданные или изменённые по загруженным записям.
     */
    @NotNull
    public static List<PaymentTypeDiscountConstraint> toExternal(@NotNull List<ExternalPaymentTypeDiscountConstraint> constraints,
                                                                 int importType,
                                                                 @NotNull ImportResolvingStrategy resolvingStrategy) {
        List<PaymentTypeDiscountConstraint> result = new ArrayList<>();
        for (ExternalPaymentTypeDiscountConstraint external : constraints) {
            PaymentType paymentType = resolvingStrategy.getEntity(PaymentType.class, external.paymentTypeId);
            DiscountType discountType = resolvingStrategy.getEntity(DiscountType.class, external.discountTypeId);
            PaymentTypeDiscountConstraint constraint = PaymentConstraintsManager.getConstraint(paymentType, discountType);
            if (constraint == null) {
                result.add(new PaymentTypeDiscountConstraint(paymentType, discountType, external.unbound));
            } else if (importType != MappingConst.PAYMENT_DISCOUNT_CONSTRAINT_ONLY_NEW.getId()) {
                constraint.setUnbound(external.unbound);
                result.add(constraint);
            }
        }
        return result;
    }
}
