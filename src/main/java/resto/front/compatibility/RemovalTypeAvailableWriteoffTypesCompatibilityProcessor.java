/*
 * Before a removal type is saved or updated during replication, this turns on all three write-off
 * options (cafe, waiter, user) whenever the type has an account. Types without an account keep
 * whatever values they arrived with.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.front.order.RemovalType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class RemovalTypeAvailableWriteoffTypesCompatibilityProcessor extends AbstractDataProcessor<RemovalType> {

    public RemovalTypeAvailableWriteoffTypesCompatibilityProcessor() {
        super(RemovalType.class);
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull RemovalType incomingRemovalType, ReplicationContext replicationContext) {
        super.beforeEntitySavingOrUpdating(incomingRemovalType, replicationContext);
        // These flags are only ever set to true here, never cleared, and the base hook has already
        // run before this point.
        if (incomingRemovalType.getAccount() != null) {
            incomingRemovalType.setCanWriteoffToCafe(true);
            incomingRemovalType.setCanWriteoffToWaiter(true);
            incomingRemovalType.setCanWriteoffToUser(true);
        }
    }

    @Override
    public String getChangeId() {
        return "RemovalTypeAvailableWriteoffTypesCompatibilityProcessor";
    }
}
