/*
 * Has every replicated user event correct its attribute dates through fixAttributeDates, and then
 * always replicates it.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.event.UserEvent;
import resto.replication.ReplicationContext;

/**
 * Корректирует даты в атрибутах пользовательского события при репликации.
 */
public class UserEventAttributeFixDateProcessor extends AbstractDataProcessor<UserEvent> {

    public UserEventAttributeFixDateProcessor() {
        super(UserEvent.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull UserEvent userEvent, ReplicationContext replicationContext) {
        userEvent.fixAttributeDates();
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        // Returns no change identifier for this processor.
        return null;
    }
}
