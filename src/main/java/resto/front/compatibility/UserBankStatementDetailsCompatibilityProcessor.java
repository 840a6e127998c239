/*
 * On import from chain, overwrites the incoming user's bank statement correspondent account and
 * cash flow category with the values stored locally for the same id, so those two fields keep
 * their local values. A user with no local copy keeps the incoming values, and the entity always
 * replicates.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class UserBankStatementDetailsCompatibilityProcessor extends AbstractDataProcessor<User> {
    private final EntityManager entityManager;

    protected UserBankStatementDetailsCompatibilityProcessor(EntityManager entityManager) {
        super(User.class);
        this.entityManager = entityManager;
    }

    @Override
    public String getChangeId() {
        return "UserBankStatementDetailsCompatibilityProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User entity, ReplicationContext replicationContext) {
        if(isImportingOnChain(replicationContext)) {
            // A null result means no local user with this id exists, and the incoming fields are
            // left as received.
            final User existingUser = entityManager.get(User.class, entity.getId());

            if(existingUser != null) {
                //Эти поля не должны управляться с Chain, ими должен управлять только сервер RMS.
                entity.setBankStatementCorrespondentAccount(existingUser.getBankStatementCorrespondentAccount());
                // Both fields are copied even when the stored value is null, which clears whatever
                // arrived.
                entity.setBankStatementCashFlowCategory(existingUser.getBankStatementCashFlowCategory());
            }
        }
        return EntityReplicationAction.REPLICATE;
    }
}
