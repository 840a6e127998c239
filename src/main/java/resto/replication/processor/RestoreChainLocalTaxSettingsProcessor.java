/*
 * When a Corporation is imported on the chain, this replaces the incoming local tax settings with
 * those of the stored Corporation singleton, so the chain's settings survive replication.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.localTax.LocalTaxSettings;
import resto.chain.corporation.Corporation;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;

public class RestoreChainLocalTaxSettingsProcessor extends AbstractDataProcessor<Corporation> {
    protected RestoreChainLocalTaxSettingsProcessor() {
        super(Corporation.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Corporation entity,
                                                          @NotNull ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            Corporation existing = RestoServiceLocator.get(EntityManager.class).getSingleton(Corporation.class);
            LocalTaxSettings chainSettings = existing.getLocalTaxSettings();
            // No comparison is made here: the stored settings are assigned unconditionally, even
            // when they are null.
            entity.setLocalTaxSettings(chainSettings);
        }

        return EntityReplicationAction.REPLICATE;
    }
}
