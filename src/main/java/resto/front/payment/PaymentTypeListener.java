/*
 * Listens for creation and update of payment types and bumps the revision of the entities each one
 * refers to: the base type of a configurable payment type, the replace discount of a non-cash type
 * and the type's own discount. It receives events only after initialize has registered it with the
 * entity manager passed to its constructor.
 */
package resto.front.payment;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;

public class PaymentTypeListener extends AbstractObjectEventListener<PaymentType> implements ServerComponent {

    @NotNull
    private final EntityManager em;

    public PaymentTypeListener(@NotNull EntityManager em) {
        this.em = em;
    }

    @Override
    public void initialize() {
        em.addListener(PaymentType.class, this);
    }

    @Override
    public void onCreated(@NotNull PaymentType paymentType) {
        bumpReferencedObjectsRevision(paymentType);
    }

    @Override
    public void onUpdated(@NotNull PaymentType paymentType) {
        bumpReferencedObjectsRevision(paymentType);
    }

    private void bumpReferencedObjectsRevision(@NotNull PaymentType paymentType) {
        if (paymentType instanceof ConfigurablePaymentType) {
            ((ConfigurablePaymentType) paymentType).getBasePaymentType().bumpRevision();
        }
        // The checks are independent, so a single payment type can bump several referenced
        // objects.
        if (paymentType instanceof NonCashPaymentType && ((NonCashPaymentType) paymentType).getReplaceDiscount() != null) {
            ((NonCashPaymentType) paymentType).getReplaceDiscount().bumpRevision();
        }
        if (paymentType.getDiscount() != null) {
            paymentType.getDiscount().bumpRevision();
        }
    }
}
