/*
 * On export to the chain, strips price list items flagged as deleted before the base processor
 * picks the replication action. In any other context the list passes through unchanged.
 */
package resto.back.store.pricelist.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.pricelist.AbstractIncomingPriceListItem;
import resto.back.store.pricelist.SupplierPriceList;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При экспорте в сеть прайс-лист очищается от удаленных позиций.
 */
public class DeletedSupplierPriceListItemProcessor extends AbstractDataProcessor<SupplierPriceList> {

    private static final String CHANGE_ID = "DeletedSupplierPriceListItemProcessor";

    protected DeletedSupplierPriceListItemProcessor() {
        super(SupplierPriceList.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull SupplierPriceList newPriceList,
                                                          ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {
            // Filters with removeIf on the collection returned by getAllItems. An item is dropped
            // only when isDeleted returns true, so a list with no deleted items stays as it was.
            newPriceList.getAllItems().removeIf(AbstractIncomingPriceListItem::isDeleted);
        }
        return super.processReplicatable(newPriceList, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
