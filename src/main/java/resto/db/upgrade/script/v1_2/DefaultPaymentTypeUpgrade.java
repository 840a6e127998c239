/*
 * Gives every group that has no default payment type one chosen from the non-deleted payment types
 * after entities load. Each changed group is saved inside an updating/update pair.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.config.Group;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.upgrade.OldUpgradeScript;
import resto.front.payment.PaymentGroup;
import resto.front.payment.PaymentType;

public class DefaultPaymentTypeUpgrade extends OldUpgradeScript {

    @NotNull
    @Override
    public String getId() {
        return "DefaultPaymentTypeUpgrade";
    }

    @Override
    public void afterLoadEntites() {
        PaymentType defaultPaymentType = null;
        for (PaymentType paymentType : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(PaymentType.class)) {
            // The first cash type wins; if there is none, the first type seen is kept. For
            // example, with CARD then CASH, CARD is taken first, then CASH replaces it and the
            // loop stops.
            if (paymentType.getPaymentGroup() == PaymentGroup.CASH || defaultPaymentType == null) {
                defaultPaymentType = paymentType;
                if (paymentType.getPaymentGroup() == PaymentGroup.CASH)
                    break;
            }
        }
        // With no non-deleted payment types at all, groups are left unchanged.
        if (defaultPaymentType == null)
            return;
        for (Group group : RestoServiceLocator.get(EntityManager.class).getAll(Group.class)) {
            if (group.getDefaultPaymentType() == null) {
                group.updating();
                group.setDefaultPaymentType(defaultPaymentType);
                group.update();
            }
        }
    }
}
