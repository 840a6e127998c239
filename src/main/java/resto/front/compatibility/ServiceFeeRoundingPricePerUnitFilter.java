/*
 * Filters ServiceFee entities in replication, and acts only when exporting on chain. During export
 * the price-per-unit rounding fee is withheld. The rounding-down fee is sent after its localized
 * name's custom value is set from its plain name. Other fees, and every fee in any other context,
 * replicate unchanged.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.front.ServiceFee;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ServiceFeeRoundingPricePerUnitFilter extends AbstractDataProcessor<ServiceFee> {

    protected ServiceFeeRoundingPricePerUnitFilter() {
        super(ServiceFee.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ServiceFee entity, ReplicationContext ctx) {
        if (isExportingOnChain(ctx)) {
            final Guid id = entity.getId();
            if (id.equals(PredefinedGuids.SERVICE_FEE_ROUNDING_PRICE_PER_UNIT_GUID.getId()))
                return EntityReplicationAction.NOT_REPLICATE;

            if (id.equals(PredefinedGuids.SERVICE_FEE_ROUNDING_DOWN_GUID.getId())) {
                //для обратной совместимости в бакизаться старое имя, из экзепляра который пришел от RMS.
                entity.getNameLocalized().setCustomValue(entity.getName());
            }
        }
        // Reached in non-export contexts and for every fee not withheld above, including the
        // renamed rounding-down fee.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ServiceFeeRoundingPricePerUnitFilter";
    }
}
