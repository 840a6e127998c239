/*
 * When isImportingOnChain holds, a discount card with neither a price category nor a type is
 * replicated as deleted. Every other card, on any path, is replicated normally.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.front.card.DiscountCard;
import resto.replication.ReplicationContext;

public class InvalidDiscountCardFilter extends AbstractDataProcessor<DiscountCard> {

    public InvalidDiscountCardFilter() {
        super(DiscountCard.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DiscountCard discountCard, ReplicationContext replicationContext) {
        // Both fields must be null; a card that has either one set is kept.
        if (isImportingOnChain(replicationContext) && discountCard.getPriceCategory() == null && discountCard.getType() == null) {
            return EntityReplicationAction.REPLICATE_AS_DELETED;
        }

        return EntityReplicationAction.REPLICATE;
    }

}
