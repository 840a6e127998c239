/*
 * On chain export, copies the plain name of the predefined transport user into its localized name
 * as a custom value. In any other replication direction it defers to the base processor's default
 * handling.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Преобразует локализованное имя пользователя "Транспорт", используя текущую локализацию
 * для отправки по старым версиям очереди касс (до поддержки локализации в очереди)
 */
public class DisableTransportUserLocalizationCompatibilityProcessor extends AbstractDataProcessor<User> {

    /**
     * Identifier returned by getChangeId; it is public so other code can refer to this change by
     * name.
     */
    public static final String CHANGE_ID =  "DisableTransportUserLocalizationCompatibilityProcessor";

    public DisableTransportUserLocalizationCompatibilityProcessor() {
        super(User.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull User user, ReplicationContext context) {
        if (isExportingOnChain(context)) {
            if (user.getId().equals(PredefinedGuids.USER_TRANSPORT.getId())) {
                // The custom value comes from getName rather than from a resource lookup, unlike
                // the product and discount processors.
                user.getNameLocalized().setCustomValue(user.getName());
            }

            // On chain export every user is replicated, whether or not it is the transport user.
            return EntityReplicationAction.REPLICATE;
        } else {
            return super.processReplicatable(user, context);
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
