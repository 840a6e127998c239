/*
 * Replication processor that mirrors IndependentPriceList changes into IndependentPriceListTable,
 * fetched from the service locator on each call: before a save or update, the table item is
 * inserted or updated from the entity, and before a deletion, the item is removed by the entity's
 * id.
 */
package resto.back.store.pricelist;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;

public class IndependentPriceListProcessor extends AbstractDataProcessor<IndependentPriceList> {

    protected IndependentPriceListProcessor() {
        super(IndependentPriceList.class);
    }

    @Override
    public void beforeEntitySavingOrUpdating(@NotNull IndependentPriceList entity, ReplicationContext replicationContext) {
        IndependentPriceListTable table = RestoServiceLocator.get(IndependentPriceListTable.class);
        table.insertOrUpdateItem(entity, true);
        // created/modified info is deliberately set back onto the entity
        entity.setCreatedInfo(entity.getCreatedInfo());
        entity.setModifiedInfo(entity.getModifiedInfo());
    }

    @Override
    public boolean beforeEntityDeletion(@NotNull IndependentPriceList entity, ReplicationContext replicationContext) {
        IndependentPriceListTable table = RestoServiceLocator.get(IndependentPriceListTable.class);
        table.deleteItem(entity.getId(), true);
        // Returning true lets the deletion go ahead once the table item has been removed.
        return true;
    }

}
