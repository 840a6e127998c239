/*
 * Listens for discount card creation and updates through the entity manager. On each event it
 * bumps the revision of the card's discount type, so the type's revision moves whenever a card of
 * that type changes. Registration happens only in initialize.
 */
package resto.front.card;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;

public class DiscountCardListener extends AbstractObjectEventListener<DiscountCard> implements ServerComponent {
    private final @NotNull EntityManager em;

    public DiscountCardListener(@NotNull EntityManager em) {
        this.em = em;
    }

    /**
     * Until this runs, no card events reach onCreated or onUpdated.
     */
    @Override
    public void initialize() {
        em.addListener(DiscountCard.class, this);
    }

    @Override
    public void onCreated(@NotNull DiscountCard discountCard) {
        bumpReferencedObjectsRevision(discountCard);
    }

    @Override
    public void onUpdated(@NotNull DiscountCard discountCard) {
        bumpReferencedObjectsRevision(discountCard);
    }

    /**
     * Cards without a type are skipped, and nothing else is touched.
     */
    private void bumpReferencedObjectsRevision(@NotNull DiscountCard discountCard) {
        if (discountCard.getType() != null) {
            discountCard.getType().bumpRevision();
        }
    }
}
