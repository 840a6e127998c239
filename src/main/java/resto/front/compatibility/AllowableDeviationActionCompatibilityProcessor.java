/*
 * Adjusts a user's deviation action while users replicate in a chain edition. When the source is a
 * chain node, NOT_NOTIFY goes out as NOTIFY. On the receiving side, an incoming NOTIFY is turned
 * back into NOT_NOTIFY when the stored user already had NOT_NOTIFY, so the local setting survives
 * the round trip. Outside a chain edition no field changes. In every case the replication decision
 * is left to the base class.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.front.AllowableDeviationAction;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class AllowableDeviationActionCompatibilityProcessor extends AbstractDataProcessor<User> {

    /**
     * Used only on import, to read the stored copy of the user.
     */
    private final EntityManager entityManager;

    protected AllowableDeviationActionCompatibilityProcessor(EntityManager entityManager) {
        super(User.class);
        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User entity, ReplicationContext replicationContext) {
        if (EditionManager.getInstance().current().isChain()) {
            // The branch depends on the source of the pair and not on the target. Any
            // non-chain-node source counts as an import.
            if (replicationContext.getSourceTargetPair().getSource().isChainNode()) {
                processExportingEntity(entity);
            } else {
                processImportingEntity(entity);
            }
        }
        // The field adjustment never decides replication by itself. The base class result is
        // returned unchanged.
        return super.processReplicatable(entity, replicationContext);
    }

    protected void processExportingEntity(@NotNull User entity) {
        if (entity.getDeviationActionRaw() == AllowableDeviationAction.NOT_NOTIFY) {
            entity.setDeviationAction(AllowableDeviationAction.NOTIFY);
        }
    }

    protected void processImportingEntity(@NotNull User entity) {
        // A user not yet stored here comes back null and keeps the incoming value.
        User savedItem = entityManager.get(User.class, entity.getId());
        // Example: stored NOT_NOTIFY with incoming NOTIFY gives NOT_NOTIFY. Stored NOT_NOTIFY with
        // any other incoming value keeps that incoming value.
        if (savedItem != null &&
                savedItem.getDeviationActionRaw() == AllowableDeviationAction.NOT_NOTIFY &&
                entity.getDeviationActionRaw() == AllowableDeviationAction.NOTIFY) {
            entity.setDeviationAction(savedItem.getDeviationActionRaw());
        }
    }

    @Override
    public String getChangeId() {
        return "AllowableDeviationActionRefactoring";
    }
}
