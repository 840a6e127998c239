/*
 * Product data processor whose replication decision is passed unchanged to AbstractDataProcessor;
 * it contributes only its change id.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ProductBarcodesProductFiscalCodeCompatibilityProcessor extends AbstractDataProcessor<Product> {

    protected ProductBarcodesProductFiscalCodeCompatibilityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product newProduct,
                                                          @NotNull ReplicationContext replicationContext) {
        // Both arguments go straight to the base implementation, and whatever action it returns is
        // used as is.
        return super.processReplicatable(newProduct, replicationContext);
    }

    @Override
    public String getChangeId() {
        // The change id is the class name written as a literal string.
        return "ProductBarcodesProductFiscalCodeCompatibilityProcessor";
    }
}
