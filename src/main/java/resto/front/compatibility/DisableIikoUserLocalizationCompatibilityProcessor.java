/*
 * On export, copies the plain name of the predefined user USER_IIKO into its custom localized
 * value and returns REPLICATE for every user. Imports and all other contexts are handed to the
 * superclass. This processor differs from the USER_IIKOMINI one only in the predefined id it
 * matches and in its change id.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DisableIikoUserLocalizationCompatibilityProcessor extends AbstractDataProcessor<User> {

    public static final String CHANGE_ID = "DisableIikoUserLocalizationCompatibilityProcessor";

    public DisableIikoUserLocalizationCompatibilityProcessor() {
        super(User.class);
    }

    /**
     * при экспорте
     * игнорируем ресурсы для предопределённого пользователя USER_IIKO и заменяем CustomValue.
     */
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User user, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            if (user.getId().equals(PredefinedGuids.USER_IIKO.getId())) {
                // The localized value is changed in place on the outgoing User. The custom value
                // is the name the user holds at export time.
                user.getNameLocalized().setCustomValue(user.getName());
            }
            return EntityReplicationAction.REPLICATE;
        } else {
            return super.processReplicatable(user, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
