/*
 * Data processor bound to SupplierPriceList that returns NOT_REPLICATE for every entity, so
 * supplier price lists are dropped from replication.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.pricelist.SupplierPriceList;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Отключает репликацию прайс-листов поставщиков.
 */
public class PriceListVersionProcessor extends AbstractDataProcessor<SupplierPriceList> {

    protected PriceListVersionProcessor() {
        super(SupplierPriceList.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull SupplierPriceList entity, ReplicationContext replicationContext) {
        // No condition is checked, so the decision is the same for chain import and for any other
        // context.
        return EntityReplicationAction.NOT_REPLICATE;
    }

    @NotNull
    @Override
    public String getChangeId() {
        return "PriceListVersionProcessor";
    }
}
