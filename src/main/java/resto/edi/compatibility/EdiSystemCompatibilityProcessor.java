/*
 * Filters EdiSystem entities during replication. On export, systems of unspecified type are
 * dropped and all other systems replicate. Every import, and every other direction, passes through
 * unchanged.
 */
package resto.edi.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.edi.systems.EdiSystem;
import resto.edi.systems.EdiSystemType;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Процессор совместимости EDI систем с иновой реализацией
 */
public class EdiSystemCompatibilityProcessor extends AbstractDataProcessor<EdiSystem> {

    protected EdiSystemCompatibilityProcessor() {
        super(EdiSystem.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull EdiSystem ediSystem,
                                                          ReplicationContext replicationContext) {
        // Only export is filtered, so an unspecified system is still accepted on import.
        if (isExportingOnChain(replicationContext)) {
            EdiSystemType ediSystemType = ediSystem.getSystemType();
            // For example, a Kontur system gives REPLICATE and an unspecified one gives
            // NOT_REPLICATE; a null type is not equal to UNSPECIFIED and so replicates.
            return ediSystemType == EdiSystemType.UNSPECIFIED_EDI_SYSTEM ?
                    EntityReplicationAction.NOT_REPLICATE :
                    EntityReplicationAction.REPLICATE;
        }

        return EntityReplicationAction.REPLICATE;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "EdiSystemCompatibilityProcessor";
    }
}
