/*
 * When importing on a chain node, keeps the bankCity already stored for a user if the incoming
 * copy has none, then continues with the base processing. The stored user is looked up by id
 * through the EntityManager obtained from the service locator.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;

public class UserBankCityUpdateProcessor extends AbstractDataProcessor<User> {
    /**
     * Returned by getChangeId as this processor's change identifier.
     */
    public static final String CHANGESET_ID = "UserBankCityUpdateProcessor";

    public UserBankCityUpdateProcessor() {
        super(User.class);
    }

    /**
     * При импорте на чейне сохраняет bankCity пользователя из БД, если во входящем объекте он не задан.
     **/
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User inputUser, ReplicationContext replicationContext) {
        if(isImportingOnChain(replicationContext)) {
            final EntityManager em = RestoServiceLocator.get(EntityManager.class);
            final User nativeUser = em.get(User.class, inputUser.getId());
            // Only a null incoming value is filled. A non-null incoming value replaces the stored
            // one, even an empty string, and a user not yet in the database is left as it is.
            if (nativeUser != null && inputUser.getBankCity() == null) {
                inputUser.setBankCity(nativeUser.getBankCity());
            }
        }
        return super.processReplicatable(inputUser, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
