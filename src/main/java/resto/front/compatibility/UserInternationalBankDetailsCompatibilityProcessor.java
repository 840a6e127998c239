/*
 * On import from chain, the incoming entity is rmsUser and the stored copy with the same id is
 * chainUser; values flow from the stored copy onto the incoming one. Every other context passes
 * the user straight to the base class, which also picks the action after the copy.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class UserInternationalBankDetailsCompatibilityProcessor extends AbstractDataProcessor<User> {
    private final EntityManager entityManager;

    public UserInternationalBankDetailsCompatibilityProcessor(@NotNull EntityManager entityManager) {
        super(User.class);
        this.entityManager = entityManager;
    }

    @Override
    public String getChangeId() {
        return "UserInternationalBankDetailsCompatibilityProcessor";
    }

    /**
     * При импорте с Chain сохраняет IBAN, SWIFT/BIC и регистрационный номер уже существующего пользователя.
     */
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User rmsUser, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // A null result means no stored user with this id, so the incoming bank details stay
            // as received.
            final User chainUser = entityManager.get(User.class, rmsUser.getId());

            if (chainUser != null) {

                // The three fields are copied unconditionally, so a null stored value clears the
                // matching incoming value.
                rmsUser.setIban(chainUser.getIban());
                rmsUser.setSwiftBic(chainUser.getSwiftBic());
                rmsUser.setRegistrationNumber(chainUser.getRegistrationNumber());
            }
        }
        return super.processReplicatable(rmsUser, replicationContext);
    }

}
