/*
 * On export, sets the custom localized name of the predefined Evotor product group to its current
 * plain name, so that name travels as text. Other groups are left unchanged and still return
 * REPLICATE. Imports and other contexts go through the superclass processing.
 */
package resto.front.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductGroup;
import resto.db.PredefinedGuids;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DisableEvotorGroupLocalizationCompatibilityProcessor extends AbstractDataProcessor<ProductGroup> {

    public static final String CHANGE_ID = "DisableEvotorGroupLocalizationCompatibilityProcessor";

    public DisableEvotorGroupLocalizationCompatibilityProcessor() {
        super(ProductGroup.class);
    }

    /**
     * при экспорте
     * игнорируем ресурсы для группы Эвотор и заменяем CustomValue.
     */
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ProductGroup group, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            if (group.getId().equals(PredefinedGuids.PRODUCT_GROUP_EVOTOR.getId())) {
                // getName is read at export time, so the custom value is whatever name the group
                // holds at that moment. The localized object is changed in place on the exported
                // instance.
                group.getNameLocalized().setCustomValue(group.getName());
            }
            return EntityReplicationAction.REPLICATE;
        } else {
            return super.processReplicatable(group, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
