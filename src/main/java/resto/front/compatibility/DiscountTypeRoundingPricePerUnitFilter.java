/*
 * Filters discount types on chain export. The predefined price-per-unit rounding type is withheld
 * from replication, and the predefined rounding-down type has its localized name replaced with
 * current-locale text while it still refers to the stock resource. All other types, and everything
 * on import, are replicated unchanged.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.LocalizableValue;
import resto.db.PredefinedGuids;
import resto.front.ServiceFeeDiscountType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DiscountTypeRoundingPricePerUnitFilter extends AbstractDataProcessor<ServiceFeeDiscountType> {

    protected DiscountTypeRoundingPricePerUnitFilter() {
        super(ServiceFeeDiscountType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ServiceFeeDiscountType entity, ReplicationContext ctx) {
        // The exclusion is checked first, so the price-per-unit rounding type is dropped before
        // any name handling; it is the only case that returns NOT_REPLICATE.
        if (isExportingOnChain(ctx) && entity.getId().equals(PredefinedGuids.DISCOUNT_TYPE_ROUNDING_PRICE_PER_UNIT_GUID.getId())) {
            return EntityReplicationAction.NOT_REPLICATE;
        } else if (isExportingOnChain(ctx) && entity.getId().equals(PredefinedGuids.DISCOUNT_TYPE_ROUNDING_DOWN_GUID.getId())) {
            LocalizableValue nameLocalized = entity.getNameLocalized();
            // Only the full name is rewritten here; unlike the correction types, the short name is
            // left as it is.
            if (RestoDbSetupResources.DbSetup_DiscountType_RoundingDown.getResId().equals(nameLocalized.getCurrentResourceId())) {
                nameLocalized.setCustomValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_DiscountType_RoundingDown));
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "DiscountTypeRoundingPricePerUnitFilter";
    }

}
