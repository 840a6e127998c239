/*
 * Product data processor that forwards every entity to the base AbstractDataProcessor decision and
 * contributes only its change id.
 */
package resto.back.store.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ProductBarcodesProductFiscalNameCompatibilityProcessor extends AbstractDataProcessor<Product> {

    /**
     * The text of this change id differs from the class name, and getChangeId returns it as is.
     */
    public static final String CHANGE_ID = "ProductBarcodesGs1NameCompatibilityProcessor";

    protected ProductBarcodesProductFiscalNameCompatibilityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product newProduct, ReplicationContext replicationContext) {
        return super.processReplicatable(newProduct, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
