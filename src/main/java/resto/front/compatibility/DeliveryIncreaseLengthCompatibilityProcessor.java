/*
 * Shortens overlong text fields of a Delivery before it is replicated, then hands the entity to
 * the base processor for the usual replication decision. The Delivery passed in is modified in
 * place, not copied.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.delivery.Delivery;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.Util;

public class DeliveryIncreaseLengthCompatibilityProcessor extends AbstractDataProcessor<Delivery> {

    /**
     * Limit shared by both fields; a string of exactly 255 characters is left alone because the
     * checks use a strict greater-than.
     */
    private  final static int MAX_LENGTH = 255;

    public DeliveryIncreaseLengthCompatibilityProcessor() {
        super(Delivery.class);
    }

    @Override
    public String getChangeId() {
        return DeliveryIncreaseLengthCompatibilityProcessor.class.getSimpleName();
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Delivery delivery, ReplicationContext replicationContext) {

        if (delivery.getComment() != null && delivery.getComment().length() > MAX_LENGTH) {
            delivery.setComment(Util.truncateString(delivery.getComment(), MAX_LENGTH));
        }

        // Each link is null-checked, so a delivery without an address or without additional info
        // skips this step.
        if (delivery.getAddress() != null
                && delivery.getAddress().getAdditionalInfo() != null
                && delivery.getAddress().getAdditionalInfo().length() > MAX_LENGTH) {
            delivery.getAddress().setAdditionalInfo(Util.truncateString(delivery.getAddress().getAdditionalInfo(), MAX_LENGTH));
        }

        // Truncation happens first so the base processor sees the shortened values.
        return super.processReplicatable(delivery, replicationContext);
    }
}
