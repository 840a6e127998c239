/*
 * On export, copies the plain name of the predefined user USER_IIKOMINI into its custom localized
 * value and returns REPLICATE for every user. In any other context the superclass decides. This
 * processor differs from the USER_IIKO one only in the predefined id it matches and in its change
 * id.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DisableIikoMiniUserLocalizationCompatibilityProcessor extends AbstractDataProcessor<User> {

    public static final String CHANGE_ID = "DisableIikoMiniUserLocalizationCompatibilityProcessor";

    public DisableIikoMiniUserLocalizationCompatibilityProcessor() {
        super(User.class);
    }

    /**
     * при экспорте
     * игнорируем ресурсы для предопределённого пользователя USER_IIKOMINI и заменяем CustomValue.
     */
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User user, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            if (user.getId().equals(PredefinedGuids.USER_IIKOMINI.getId())) {
                // The localized value is changed in place on the outgoing User, so no setter is
                // needed. The name used is the one the user has at export time.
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
