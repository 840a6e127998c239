/*
 * On import with isImportingOnChain, has ItemSaleEvent.UpgradeHelper fill an incoming sale event's
 * bought-at-cashdesk flag when it is missing, then replicates the event on every path.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.ItemSaleEvent;
import resto.replication.ReplicationContext;

/**
 * Для обратной совместимости при импорте на ЧОК заполняет признак покупки на кассе, если он не задан.
 */
public class ItemSaleEventBoughtAtCashdeskProcessor extends AbstractDataProcessor<ItemSaleEvent> {

    protected ItemSaleEventBoughtAtCashdeskProcessor() {
        super(ItemSaleEvent.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ItemSaleEvent ise, @NotNull ReplicationContext ctx) {

        if (isImportingOnChain(ctx)) {
            ItemSaleEvent.UpgradeHelper.initBoughtFromCashdeskIfNull(ise);
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        // Change id given as a literal equal to the class's simple name.
        return "ItemSaleEventBoughtAtCashdeskProcessor";
    }

}
