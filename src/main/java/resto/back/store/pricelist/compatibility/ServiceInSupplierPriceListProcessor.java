/*
 * On export to the chain, removes every supplier price list item whose own product or whose
 * supplier-side product is of type SERVICE, then lets the base processor pick the replication
 * action; other contexts leave the items untouched.
 */
package resto.back.store.pricelist.compatibility;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductType;
import resto.back.store.pricelist.SupplierPriceList;
import resto.back.store.pricelist.SupplierPriceListItem;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * При экспорте в сеть прайс-лист очищается от позиций с услугами.
 */
public class ServiceInSupplierPriceListProcessor extends AbstractDataProcessor<SupplierPriceList> {

    private static final String CHANGE_ID = "ServiceInSupplierPriceListProcessor";

    protected ServiceInSupplierPriceListProcessor() {
        super(SupplierPriceList.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull SupplierPriceList priceList,
                                                          ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)) {

            Collection<SupplierPriceListItem> items = priceList.getAllItems();

            // An item goes if either side is a service: a goods item mapped to a supplier service
            // is removed just like a service mapped to goods.
            items.removeIf(item -> {
                return item.getNativeProduct().getType() == ProductType.SERVICE ||
                       item.getSupplierProduct().getType() == ProductType.SERVICE;
            });
        }
        // The base processor runs in every context, after any filtering.
        return super.processReplicatable(priceList, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
