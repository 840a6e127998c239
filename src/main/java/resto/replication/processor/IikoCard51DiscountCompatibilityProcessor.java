/*
 * On import to a chain node, marks discount card types flagged as IikoCard51 discounts as
 * automatic, then returns whatever the base processing decides.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.front.card.DiscountCardType;
import resto.replication.ReplicationContext;

/**
 * При импорте на сети делает скидку вида IIKO_CARD_51 автоматической.
 */
public class IikoCard51DiscountCompatibilityProcessor extends AbstractDataProcessor<DiscountCardType> {
    /**
     * Returned by getChangeId; the literal is spelled differently from the class name.
     */
    public static final String CHANGESET_ID = "IikoCard51DiscountComatibilityProcessor";

    protected IikoCard51DiscountCompatibilityProcessor() {
        super(DiscountCardType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DiscountCardType discount, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // The flag is only ever set to true, never cleared, so other discount types keep their
            // own setting.
            if (discount.isIikoCard51Discount()) {
                discount.setAutomatic(true);
            }
        }

        return super.processReplicatable(discount, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
