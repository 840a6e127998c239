/*
 * During export on chain, lets only the rounding-down ServiceFee through and withholds every other
 * ServiceFee; in any other context all fees replicate.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.PredefinedGuids;
import resto.front.ServiceFee;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ServiceFeeServiceChargeFilter extends AbstractDataProcessor<ServiceFee> {

    protected ServiceFeeServiceChargeFilter() {
        super(ServiceFee.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ServiceFee entity, ReplicationContext ctx) {
        if(isExportingOnChain(ctx)) {
            // For example, the price-per-unit fee gets NOT_REPLICATE during export but REPLICATE
            // during import.
            if(!entity.getId().equals(PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId())) {
                return EntityReplicationAction.NOT_REPLICATE;
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ServiceFeeFilter";
    }
}
