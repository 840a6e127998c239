/*
 * Keeps payment types in step with tip types: once initialize() has registered it with the
 * EntityManager, every created or updated TipsType bumps the revision of each payment type listed
 * in its payment infos.
 */
package resto.back.accounting;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;

public class TipsTypeListener extends AbstractObjectEventListener<TipsType> implements ServerComponent {

    @NotNull
    private final EntityManager em;

    public TipsTypeListener(@NotNull EntityManager em) {
        this.em = em;
    }

    @Override
    public void initialize() {
        // Until this runs, no TipsType events reach the listener.
        em.addListener(TipsType.class, this);
    }

    @Override
    public void onCreated(@NotNull TipsType tipsType) {
        bumpReferencedObjectsRevision(tipsType);
    }

    @Override
    public void onUpdated(@NotNull TipsType tipsType) {
        bumpReferencedObjectsRevision(tipsType);
    }

    /**
     * Инкрементит версию типов платежей, указанных в информации о платежах данного типа чаевых.
     */
    private void bumpReferencedObjectsRevision(@NotNull TipsType tipsType) {
        // A payment type that appears in several infos is bumped once per info.
        for (TipsPaymentInfo tipsPaymentInfo : tipsType.getTipsPaymentInfos()) {
            tipsPaymentInfo.getPaymentType().bumpRevision();
        }
    }
}
