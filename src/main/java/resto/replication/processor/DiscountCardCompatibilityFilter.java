/*
 * Leaves discount cards with no type out of replication by overriding isReplicatable, and reports
 * a change id that differs from the class name.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.front.card.DiscountCard;

/**
 * Фильтр репликации скидочных карт: карты без типа не реплицируются.
 */
public class DiscountCardCompatibilityFilter extends AbstractDataProcessor<DiscountCard> {
    
    public DiscountCardCompatibilityFilter() {
        super(DiscountCard.class);
    }

    @Override
    public String getChangeId() {
        return "IntroductionOfPriceCategories";
    }

    @Override
    public boolean isReplicatable(@NotNull DiscountCard o) {
        // A null type is the only reason to exclude a card; every other card is replicatable.
        return o.getType() != null;
    }

}
