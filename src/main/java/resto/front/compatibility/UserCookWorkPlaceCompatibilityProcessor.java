/*
 * Just before a user is saved or updated, replaces the incoming cook work place with the one
 * stored for that id, so replication never changes it for an existing user. A new user keeps the
 * incoming value. Runs after the base class hook, whatever the direction.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class UserCookWorkPlaceCompatibilityProcessor extends AbstractDataProcessor<User> {
    private final EntityManager entityManager;

    public UserCookWorkPlaceCompatibilityProcessor(EntityManager entityManager) {
        super(User.class);
        this.entityManager = entityManager;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull User incomingUser, ReplicationContext replicationContext) {
        super.beforeEntitySavingOrUpdating(incomingUser, replicationContext);
        User originalUser = entityManager.get(User.class, incomingUser.getId());
        // The stored value is copied even when null, clearing an incoming value.
        if(originalUser != null)
            incomingUser.setCookWorkPlace(originalUser.getCookWorkPlace());
    }

    @Override
    public String getChangeId() {
        return "UserCookWorkPlaceCompatibilityProcessor";
    }

}
