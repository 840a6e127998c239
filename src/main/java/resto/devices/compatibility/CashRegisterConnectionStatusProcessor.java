/*
 * Fills in a missing connection status on CashRegister entities as they pass through replication.
 * Entities are never dropped.
 */
package resto.devices.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.devices.CashRegister;
import resto.devices.CashRegisterConnectingStatus;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class CashRegisterConnectionStatusProcessor extends AbstractDataProcessor<CashRegister> {

    protected CashRegisterConnectionStatusProcessor() {
        super(CashRegister.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CashRegister cashRegister, ReplicationContext ctx) {
        // Only an import on the chain with no status set gets DISCONNECTED; a status that already
        // exists, or any other replication context, is left as it is.
        if(isImportingOnChain(ctx) && cashRegister.getStatusNullable() == null) {
            cashRegister.setStatus(CashRegisterConnectingStatus.DISCONNECTED);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CashRegisterConnectionStatusProcessor";
    }

}
