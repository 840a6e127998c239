/*
 * Upgrades OrderPaymentEvent entities by passing their discount property to
 * DiscountCardItemRolledCardUpgrade together with a function that resolves a discount card id to
 * its card's slip through the EntityManager given at construction. It has no downgrade; reverse
 * conversion always reports no change.
 */
package resto.replication.conversion;

import com.google.common.base.Function;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.v1_4.DiscountCardItemRolledCardUpgrade;
import resto.front.card.DiscountCard;

public class DiscountCardItemRolledCardFillAdapter implements ModelChangeAdapter {

    private final EntityManager entityManager;
    /**
     * Returns null for a null id or for a card the EntityManager cannot find, so the upgrade
     * receives null rather than an exception.
     */
    private final Function<Guid, String> cardToSlipFunction = new Function<Guid, String>() {
        @Nullable
        @Override
        public String apply(@Nullable Guid cardId) {
            if (cardId == null) {
                return null;
            }

            // Each call looks the card up again through entityManager, and nothing is cached here.
            DiscountCard card = entityManager.get(DiscountCard.class, cardId);
            return card != null ? card.getCard().getSlip() : null;
        }
    };

    public DiscountCardItemRolledCardFillAdapter(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @NotNull
    @Override
    public Set<String> getDowngradeableClasses() {
        return Collections.emptySet();
    }

    @NotNull
    @Override
    public Set<String> getUpgradeableClasses() {
        return Collections.singleton("OrderPaymentEvent");
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "DiscountCardItemRolledCard";
    }

    @Override
    public boolean upgrade(@NotNull XMLValue orderPaymentEvent) {
        XMLValue discount = orderPaymentEvent.tryGetProperty("discount");
        // Events without a discount property return false without calling the upgrade. Otherwise
        // the result is whatever upgradeDiscountIfNeeded reports.
        return discount != null && DiscountCardItemRolledCardUpgrade.upgradeDiscountIfNeeded(discount, cardToSlipFunction);
    }

    @Override
    public boolean downgrade(@NotNull XMLValue entity) {
        return false;
    }
}
