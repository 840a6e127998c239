/*
 * Replication processor that mirrors SupplierPriceList changes into SupplierPriceListTable,
 * fetched from the service locator on each call: before a save or update, the table item is
 * inserted or updated from the entity, and before a deletion, the item is removed by the entity's
 * id.
 */
package resto.back.store.pricelist;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class SupplierPriceListProcessor extends AbstractDataProcessor<SupplierPriceList> {

    protected SupplierPriceListProcessor() {
        super(SupplierPriceList.class);
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull SupplierPriceList entity, ReplicationContext replicationContext) {
        SupplierPriceListTable table = RestoServiceLocator.get(SupplierPriceListTable.class);

        table.insertOrUpdateItem(entity, true);
        // created/modified info is deliberately set back onto the entity
        entity.setCreatedInfo(entity.getCreatedInfo());
        entity.setModifiedInfo(entity.getModifiedInfo());
    }

    @Override
    public boolean beforeEntityDeletion(@NotNull SupplierPriceList entity, ReplicationContext replicationContext) {
        SupplierPriceListTable table = RestoServiceLocator.get(SupplierPriceListTable.class);
        table.deleteItem(entity.getId(), true);
        // Returning true lets the deletion go ahead once the table item has been removed.
        return true;
    }

}
