/*
 * Returns NOT_REPLICATE for every DeliveryRestrictions snapshot, which also stops later processors
 * for that entity. DataProcessorsChain skips processors whose change id is in the model change
 * set, so this block lasts only until CHANGESET_ID is recorded there.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.front.delivery.DeliveryRestrictions;
import resto.replication.ReplicationContext;

/**
 * Запрещает репликацию DeliveryRestrictions, пока соответствующее изменение модели не применено.
 */
public class DeliveryRestrictionsCompatibilityProcessor extends AbstractDataProcessor<DeliveryRestrictions> {

    /**
     * Public so other code can refer to the same change id.
     */
    public static final String CHANGESET_ID = "DeliveryRestrictionsCompatibility";

    public DeliveryRestrictionsCompatibilityProcessor() {
        super(DeliveryRestrictions.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DeliveryRestrictions restrictions, ReplicationContext replicationContext) {
        // Unconditional: no field of the snapshot or the context is checked.
        return EntityReplicationAction.NOT_REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }

}
