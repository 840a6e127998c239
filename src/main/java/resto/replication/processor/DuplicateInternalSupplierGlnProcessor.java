/*
 * Clears the GLN of store-representing users only while exporting on the chain. All other users
 * and directions are left unchanged, and the result is always REPLICATE.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.front.User;
import resto.replication.ReplicationContext;

/**
 * При экспорте с чейна на ресторан обнуляем gln для внутренних поставщиков,
 * чтобы не было дублей gln.
 */
public class DuplicateInternalSupplierGlnProcessor extends AbstractDataProcessor<User> {

    private static final String CHAINGE_ID = "DuplicateInternalSupplierGlnProcessor";

    public DuplicateInternalSupplierGlnProcessor() {
        super(User.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final User user, ReplicationContext replicationContext) {
        // All three conditions must hold. On import, or for users that do not represent a store,
        // the GLN is sent as is.
        if(isExportingOnChain(replicationContext) &&  user.getGln() != null && user.isRepresentsStore()){
            user.setGln(null);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return  CHAINGE_ID;
    }
}
