/*
 * Remote service that reads and edits the links between payment types and discount types.
 * getConstraints loads every constraint through the EntityManager. setConstraint and getConstraint
 * both scan that full list, matching on the ids of the two types, so each call makes one pass over
 * all constraints.
 */
package resto.config;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentType;
import resto.rpc.RemoteService;
import resto.utils.Functions;

@RemoteService(name = "paymentConstraintsManager")
public class PaymentConstraintsManager {
    public static List<PaymentTypeDiscountConstraint> getConstraints(boolean includeDeleted) {
        final List<PaymentTypeDiscountConstraint> constraints = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(PaymentTypeDiscountConstraint.class);
        // With includeDeleted, constraints are returned even when their payment or discount type
        // is marked deleted; otherwise those constraints are filtered out.
        if (includeDeleted) return constraints;
        return Functions.filter(constraints, constraint -> !constraint.getPaymentType().isDeleted() && !constraint.getDiscountType().isDeleted());
    }

    @Op
    public static PaymentTypeDiscountConstraint setConstraint(@Arg(value = "paymentType") @NotNull PaymentType paymentType, @Arg(value = "discountType") @NotNull DiscountType discountType, @Arg(value = "isUnbound") boolean isUnbound) {
        PaymentTypeDiscountConstraint newConstraint = null;
        boolean saved = false;
        // For example, with three stored rows for the same pair, the first gets the new unbound
        // value through setUnbound and the other two are deleted, leaving one row.
        for (PaymentTypeDiscountConstraint constraint : getConstraints(true)) {
            if (constraint.getPaymentType().getId().equals(paymentType.getId()) && constraint.getDiscountType().getId().equals(discountType.getId())) {
                if (!saved) {
                    newConstraint = constraint;
                    newConstraint.setUnbound(isUnbound);
                    saved = true;
                } else {
                    constraint.delete();
                }
            }
        }
        // No existing row matched, so a fresh constraint is built and saved here; an updated row
        // relies on the update done inside setUnbound instead.
        if (!saved) {
            newConstraint = new PaymentTypeDiscountConstraint(paymentType, discountType, isUnbound);
            newConstraint.save();
        }
        return newConstraint;
    }

    /**
     * Returns the first match by id, including pairs whose types are deleted, or null when there
     * is no match.
     */
    public static PaymentTypeDiscountConstraint getConstraint(PaymentType paymentType, DiscountType discountType) {
        for (PaymentTypeDiscountConstraint constraint : getConstraints(true)) {
            if (constraint.getPaymentType().getId().equals(paymentType.getId()) && constraint.getDiscountType().getId().equals(discountType.getId())) {
                return constraint;
            }
        }
        return null;
    }
}
