/*
 * Keeps the DISABLE_GREATER deviation action on the chain side while the other side only ever
 * receives DISABLE. On export the outgoing user is downgraded, and on import onto the chain the
 * locally stored DISABLE_GREATER is written back over an incoming DISABLE. Both branches change the
 * replicated User in place before the base class's processReplicatable decides the replication
 * action.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.AllowableDeviationAction;
import resto.front.User;
import resto.replication.ReplicationContext;

/**
 * Специальный процессор для заморозки отклонений.
 * Значение {@link AllowableDeviationAction#DISABLE_GREATER} используется только на Чейне.
 * На Ресторан сервер в этой позиции всегда приходит {@link AllowableDeviationAction#DISABLE}.
 * Поэтому при импорте возвращаем {@link AllowableDeviationAction#DISABLE}
 * в то значение, которое хранится локально.
 */
public class DisableGreaterDeviationActionProcessor extends AbstractDataProcessor<User> {
    private static final String CHANGE_ID = "DisableGreaterDeviationActionProcessor";

    protected DisableGreaterDeviationActionProcessor() {
        super(User.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final User user, ReplicationContext replicationContext) {
        // Export and import are exclusive branches; in any other direction the user passes through
        // unchanged.
        if (isExportingOnChain(replicationContext))
            setDeviationActionForExportOnChain(user);
        else
            if (isImportingOnChain(replicationContext))
                setDeviationActionForImportOnChain(user);
        return super.processReplicatable(user, replicationContext);
    }

    /**
     * При экспорте с Чейна на Ресторан сервер изменяем значение deviationAction, если оно равно
     * {@link AllowableDeviationAction#DISABLE_GREATER}, на {@link AllowableDeviationAction#DISABLE}.
     */
    private void setDeviationActionForExportOnChain(@NotNull final User user) {
        // Only the raw stored value is checked, so only DISABLE_GREATER is rewritten; every other
        // action is exported as it is.
        if(user.getDeviationActionRaw() == AllowableDeviationAction.DISABLE_GREATER){
            user.setDeviationAction(AllowableDeviationAction.DISABLE);
        }
    }
    /**
     * При импорте с Ресторан сервера на Чейн меняем значение deviationAction на то значение, которое локально имеется,
     * если в БД значение равно {@link AllowableDeviationAction#DISABLE_GREATER}.
     */
    private void setDeviationActionForImportOnChain(@NotNull final User user) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The local copy is looked up by id; a user not yet stored locally is null here and keeps
        // the incoming value.
        final User savedUser = em.get(User.class, user.getId());
        if(savedUser != null){
            if(savedUser.getDeviationActionRaw() == AllowableDeviationAction.DISABLE_GREATER
                    && user.getDeviationActionRaw() == AllowableDeviationAction.DISABLE){
                // Only an incoming DISABLE is replaced and becomes DISABLE_GREATER again; any other
                // incoming value is kept.
                user.setDeviationAction(AllowableDeviationAction.DISABLE_GREATER);
            }
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
