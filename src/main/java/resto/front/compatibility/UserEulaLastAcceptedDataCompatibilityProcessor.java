/*
 * On import from chain, keeps the locally stored EULA version and acceptance date for an existing
 * user in place of the incoming values. A user with no local copy keeps what arrived, and the
 * entity always replicates.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class UserEulaLastAcceptedDataCompatibilityProcessor extends AbstractDataProcessor<User> {
    private final EntityManager entityManager;

    protected UserEulaLastAcceptedDataCompatibilityProcessor(EntityManager entityManager) {
        super(User.class);
        this.entityManager = entityManager;
    }

    @Override
    public String getChangeId() {
        return "UserEulaLastAcceptedDataCompatibilityProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User entity, ReplicationContext replicationContext) {
        if(isImportingOnChain(replicationContext)) {
            final User existingUser = entityManager.get(User.class, entity.getId());

            if(existingUser != null) {
                // Each field is copied only when its stored value is non-null, and independently
                // of the other. For example, a stored version with a null stored date keeps the
                // local version and the incoming date. A missing local value therefore never
                // clears an incoming one.
                if(existingUser.getEulaLastAcceptedVersion() != null) {
                    entity.setEulaLastAcceptedVersion(existingUser.getEulaLastAcceptedVersion());
                }

                if(existingUser.getEulaLastAcceptedDate() != null) {
                    entity.setEulaLastAcceptedDate(existingUser.getEulaLastAcceptedDate());
                }
            }
        }
        return EntityReplicationAction.REPLICATE;
    }
}
