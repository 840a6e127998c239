/*
 * During import on a chain server, stamps each Street with fresh local and global revisions. Every
 * street is replicated either way, without going through the base processor.
 */
package resto.front.address.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.address.Street;
import resto.replication.GlobalRevisionHelper;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.LocalRevisionHelper;

public class StreetLocalRevisionProcessor extends AbstractDataProcessor<Street> {

    protected StreetLocalRevisionProcessor() {
        super(Street.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Street street, ReplicationContext replicationContext) {
        // In any other context, including export, the street passes through unchanged.
        if (isImportingOnChain(replicationContext)) {
            // При импорте на чейне проставляем улице локальную и глобальную ревизии
            LocalRevisionHelper.updateRevisionPart(street);
            GlobalRevisionHelper.updateGlobalRevision(street);
        }
        // Returns REPLICATE directly rather than the base processor's result, so this processor
        // never skips a street.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "AddLocalRevisionToStreet";
    }
}
