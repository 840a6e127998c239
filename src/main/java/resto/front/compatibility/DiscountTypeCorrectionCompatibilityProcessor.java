/*
 * On chain export, rewrites the full and short localized names of the predefined down and up
 * correction discount types as custom values holding the current-locale text of the matching
 * resource. Each name is checked on its own and rewritten only while it still refers to that
 * resource, so names the user has edited survive. Other discount types, and every type on import,
 * pass through untouched, and all are replicated.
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

/**
 * Преобразует локализованное название скидки "Коррекция в нашу пользу", используя текущую локализацию
 * для пересылки в старые версии БД (до поддержки локализации в бд) кассы
 */
public class DiscountTypeCorrectionCompatibilityProcessor extends AbstractDataProcessor<ServiceFeeDiscountType> {
    /**
     * The protected constructor binds the processor to ServiceFeeDiscountType entities.
     */
    protected DiscountTypeCorrectionCompatibilityProcessor() {
        super(ServiceFeeDiscountType.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ServiceFeeDiscountType entity, ReplicationContext ctx) {
        if (isExportingOnChain(ctx)) {
            // The down and up cases are exclusive branches keyed by predefined id, and a type
            // matching neither is left alone.
            if (entity.getId().equals(PredefinedGuids.DISCOUNT_TYPE_CORRECTION_DOWN_GUID.getId())) {
                LocalizableValue nameLocalized = entity.getNameLocalized();
                if (RestoDbSetupResources.DbSetup_DiscountType_CorrectionDown.getResId().equals(nameLocalized.getCurrentResourceId())) {
                    nameLocalized.setCustomValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_DiscountType_CorrectionDown));
                }
                // The variable is reused for the short name, which is checked against the same
                // resource id, so the short name also receives the full localized text.
                nameLocalized = entity.getShortNameLocalized();
                if (RestoDbSetupResources.DbSetup_DiscountType_CorrectionDown.getResId().equals(nameLocalized.getCurrentResourceId())) {
                    nameLocalized.setCustomValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_DiscountType_CorrectionDown));
                }
            } else if (entity.getId().equals(PredefinedGuids.DISCOUNT_TYPE_CORRECTION_UP_GUID.getId())) {
                // The up branch mirrors the down branch using the CorrectionUp resource; keep the
                // two in step when changing either one.
                LocalizableValue nameLocalized = entity.getNameLocalized();
                if (RestoDbSetupResources.DbSetup_DiscountType_CorrectionUp.getResId().equals(nameLocalized.getCurrentResourceId())) {
                    nameLocalized.setCustomValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_DiscountType_CorrectionUp));
                }
                nameLocalized = entity.getShortNameLocalized();
                if (RestoDbSetupResources.DbSetup_DiscountType_CorrectionUp.getResId().equals(nameLocalized.getCurrentResourceId())) {
                    nameLocalized.setCustomValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_DiscountType_CorrectionUp));
                }
            }
        }
        // Always REPLICATE: this processor only rewrites names and never withholds a type.
        return EntityReplicationAction.REPLICATE;
    }
    @Override
    public String getChangeId() {
        return "DiscountTypeCorrectionCompatibilityProcessor";
    }
}
