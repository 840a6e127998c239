/*
 * On chain export, replaces the localized name of the predefined rounding-down product with its
 * current-locale text, stored as a custom value. Every other product, and every product on import,
 * passes through unchanged, and all are replicated.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.db.LocalizableValue;
import resto.db.PredefinedGuids;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoDbSetupResources;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Преобразует локализованное название продукта "Округление в нашу пользу", используя текущую локализацию
 * для пересылки в старые версии БД (до поддержки локализации в бд) кассы
 */
public class DisableProductRoundingDownLocalizationCompatibilityProcessor extends AbstractDataProcessor<Product> {

    protected DisableProductRoundingDownLocalizationCompatibilityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product entity, ReplicationContext cxt) {
        if (isExportingOnChain(cxt)) {
            // Only the predefined rounding-down product is touched; the ids are compared by value
            // with equals.
            if (entity.getId().equals(PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId())) {
                LocalizableValue nameLocalized = entity.getNameLocalized();
                // The custom text is written only while the name still refers to the stock
                // resource, so a name the user has already changed is kept.
                if (RestoDbSetupResources.DbSetup_Product_RoundingDown.getResId().equals(nameLocalized.getCurrentResourceId())) {
                    nameLocalized.setCustomValue(LocalizationUtil.getMessage(RestoDbSetupResources.DbSetup_Product_RoundingDown));
                }
            }
        }
        // REPLICATE is returned on every path, so this processor never filters anything out.
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "DisableProductRoundingDownLocalizationCompatibilityProcessor";
    }

}
