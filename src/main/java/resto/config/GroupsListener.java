/*
 * Keeps message localization and payment-type revisions in step with Group entities. initialize
 * registers it with the EntityManager for Group events. On create and update it resets the locale
 * variant and bumps the revision of each payment type the group references. On delete it only
 * resets the locale variant, since the deleted group's references are no longer followed.
 */
package resto.config;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.db.ObjectEventListener;
import resto.front.payment.PaymentType;
import resto.localization.RestoMessageSourceAccessor;

/**
 * Слушатель изменений групп: обновляет вариант локали и ревизии связанных видов оплаты.
 */
class GroupsListener implements ObjectEventListener<Group>, ServerComponent {

    @NotNull
    private final EntityManager entityManager;

    @NotNull
    private final RestoMessageSourceAccessor messageAccessor;

    GroupsListener(@NotNull EntityManager entityManager, @NotNull RestoMessageSourceAccessor messageAccessor) {
        this.entityManager = entityManager;
        this.messageAccessor = messageAccessor;
    }

    @Override
    public void onUpdated(final Group entity) {
        updateCurrentLocaleVariant();
        bumpReferencedObjectsRevision(entity);
    }

    @Override
    public void onCreated(final Group entity) {
        updateCurrentLocaleVariant();
        bumpReferencedObjectsRevision(entity);
    }

    @Override
    public void onUpdating(final Group entity) {
        // nothing
    }

    @Override
    public void onDeleted(final Group entity) {
        updateCurrentLocaleVariant();
    }

    @Override
    public void onUnloading(Group entity) {
        // nothing
    }

    @Override
    public void onUnloaded(Group entity) {
        // nothing
    }

    private void updateCurrentLocaleVariant() {
        // Every call sets the same value, whichever group triggered the event.
        messageAccessor.setCurrentLocaleVariant("");
    }

    private void bumpReferencedObjectsRevision(@NotNull Group group) {
        for (PaymentType paymentType : group.getExcludedPaymentTypes()) {
            // A payment type that is both excluded and the default gets bumped twice.
            paymentType.bumpRevision();
        }
        if (group.getDefaultPaymentType() != null) {
            group.getDefaultPaymentType().bumpRevision();
        }
    }

    /**
     * Выставляет вариант локали и подписывается на изменения групп.
     */
    @Override
    public void initialize() {
        // Sets the locale variant before registering, so it is set even if no group event ever
        // arrives.
        updateCurrentLocaleVariant();
        entityManager.addListener(Group.class, this);
    }
}
