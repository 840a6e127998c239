/*
 * Marks a product with the payment item category as having the ADVANCE transfer type before it
 * replicates, leaving every other product's transfer type as it arrived, then lets the base
 * processor decide the replication action.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.back.store.ProductItemCategory;
import resto.back.store.ProductTransferType;
import resto.db.PredefinedGuids;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

/**
 * Компонента для установки свойства {@code Product.transferType}:
 * <pre>
 *     ITEM_CATEGORY == PAYMENT -> transferType = ADVANCE
 * </pre>
 */
public class ProductTransferTypeProcessor extends AbstractDataProcessor<Product> {
    
    /**
     * Returned by getChangeId as this processor's identifier.
     */
    public static final String CHANGE_ID = "ProductTransferTypeProcessor";
    
    public ProductTransferTypeProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final Product entity, final ReplicationContext replicationContext) {
        ProductItemCategory productItemCategory = entity.getItemCategory();

        // Categories are compared by id against the predefined payment GUID; a null category or
        // any other category leaves transferType untouched.
        if (productItemCategory != null && productItemCategory.getId().equals(PredefinedGuids.PRODUCT_ITEM_CATEGORY_PAYMENT.getId())) {
            // если категория "Платеж" -> значит продукт является средством оплаты
            entity.setTransferType(ProductTransferType.ADVANCE);
        }

        // The base class decides the action, so the override only changes the product and does not
        // choose the outcome itself.
        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
