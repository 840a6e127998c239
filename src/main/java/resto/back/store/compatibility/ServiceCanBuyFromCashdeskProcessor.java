/*
 * Replication processor for Product that, while importing, clears cash-desk availability and the
 * invoice supplier on service-type products, except for the two predefined rounding products;
 * every product, changed or not, is replicated.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductType;
import resto.db.PredefinedGuids;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/*
    Класс для обработки репликации Product
 */
public class ServiceCanBuyFromCashdeskProcessor extends AbstractDataProcessor<Product> {

    protected ServiceCanBuyFromCashdeskProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product entity, ReplicationContext replicationContext) {
        // All conditions must hold: importing, type SERVICE, and an id matching neither rounding
        // product; a product of any other type or an export passes through untouched.
        if (this.isImporting(replicationContext) && entity.getType() == ProductType.SERVICE &&
                //исключаем продукты округления
                !entity.getId().equals(PredefinedGuids.PRODUCT_ROUNDING_DOWN_GUID.getId()) &&
                !entity.getId().equals(PredefinedGuids.PRODUCT_ROUNDING_PRICE_PER_UNIT_GUID.getId())
        ) {
            /*
            Если услуга имеет свойство «Доступно в кассе», его нужно снимать, а поставщика по накладной очищать.
            */
            if (entity.isCanBuyFromCashdesk()) {
                // Each setter runs only when the value actually differs, so a service that is
                // already clean is not modified at all.
                entity.setCanBuyFromCashdesk(false);
            }
            if (entity.getInvoiceSupplier() != null) {
                entity.setInvoiceSupplier(null);
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "ServiceCanBuyFromCashdeskProcessor";
    }
}
