/*
 * On export only, makes the predefined rounding-down discount type carry its names as literal
 * text. The full localized name and the short localized name are checked separately. Each one that
 * still points at the rounding-down resource gets a custom value, which is that resource's message
 * resolved through LocalizationUtil. Other discount types and non-export contexts pass through
 * untouched, and the result is always REPLICATE.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.LocalizableValue;
import resto.db.PredefinedGuids;
import resto.front.order.discount.DiscountType;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DisableDiscountTypeRoundingDownLocalizationCompatibilityProcessor extends AbstractDataProcessor<DiscountType> {
    /**
     * Unlike the sibling processors, this constructor is protected, so instances can be created
     * only from this package or a subclass.
     */
    protected DisableDiscountTypeRoundingDownLocalizationCompatibilityProcessor() {
        super(DiscountType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DiscountType entity, ReplicationContext ctx) {
        if (isExportingOnChain(ctx) && entity.getId().equals(PredefinedGuids.DISCOUNT_TYPE_ROUNDING_DOWN_GUID.getId())) {
            LocalizableValue localizableValue = entity.getNameLocalized();
            // The comparison is called on the resource id, so a null current resource id simply
            // fails the test rather than throwing.
            if (RestoDbSetupResources.DbSetup_DiscountType_RoundingDown.getResId().equals(localizableValue.getCurrentResourceId())) {
                localizableValue.setCustomValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_DiscountType_RoundingDown));
            }

            localizableValue = entity.getShortNameLocalized();
            if (RestoDbSetupResources.DbSetup_DiscountType_RoundingDown.getResId().equals(localizableValue.getCurrentResourceId())) {
                localizableValue.setCustomValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_DiscountType_RoundingDown));
            }
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "DisableDiscountTypeRoundingDownLocalizationCompatibilityProcessor";
    }
}
