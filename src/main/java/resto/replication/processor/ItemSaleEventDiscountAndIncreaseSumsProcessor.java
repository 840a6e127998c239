/*
 * On import with isImportingOnChain, has ItemSaleEvent.UpgradeHelper fill an incoming sale event's
 * discount and increase sums when they are missing; the event is replicated on every path.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.sales.ItemSaleEvent;
import resto.replication.ReplicationContext;

/**
 * Для обратной совместимости при импорте на ЧОК заполняет суммы скидок и надбавок, если они не заданы.
 */
public class ItemSaleEventDiscountAndIncreaseSumsProcessor extends AbstractDataProcessor<ItemSaleEvent> {
    protected ItemSaleEventDiscountAndIncreaseSumsProcessor() {
        super(ItemSaleEvent.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ItemSaleEvent ise, @NotNull ReplicationContext ctx) {

        if (isImportingOnChain(ctx)) {
            ItemSaleEvent.UpgradeHelper.initDiscountAndIncreaseSumsIfNull(ise);
        }

        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        // Change id given as a literal equal to the class's simple name.
        return "ItemSaleEventDiscountAndIncreaseSumsProcessor";
    }
}
