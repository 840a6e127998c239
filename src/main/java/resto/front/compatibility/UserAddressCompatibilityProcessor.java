/*
 * Sets a user's legal address just before the user is saved or updated. A non-blank legal address
 * already stored for that id wins; otherwise the incoming general address is copied into the legal
 * address. Runs after the base class hook, whatever the replication direction.
 */
package resto.front.compatibility;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class UserAddressCompatibilityProcessor extends AbstractDataProcessor<User> {
    private final EntityManager entityManager;

    public UserAddressCompatibilityProcessor(EntityManager entityManager) {
        super(User.class);
        this.entityManager = entityManager;
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull User incomingUser, ReplicationContext replicationContext) {
        super.beforeEntitySavingOrUpdating(incomingUser, replicationContext);
        User originalUser = entityManager.get(User.class, incomingUser.getId());
        // isBlank treats null, empty and whitespace-only text as blank. Example: stored legal "A"
        // and incoming address "B" give legal "A"; a blank stored legal address, or no stored
        // user, gives "B".
        if(originalUser != null && !StringUtils.isBlank(originalUser.getLegalAddress())) {
            incomingUser.setLegalAddress(originalUser.getLegalAddress());
        } else {
            incomingUser.setLegalAddress(incomingUser.getAddress());
        }
    }

    @Override
    public String getChangeId() {
        return "UserAddressRefactoring";
    }

}
