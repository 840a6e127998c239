/*
 * Before a production order document is replicated, its zero items are cleared from the entity
 * itself. The base processor then decides whether it replicates.
 */
package resto.replication.importer;

import org.jetbrains.annotations.NotNull;

import resto.chain.production.ProductionOrderDocument;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class ProductionOrderDocumentClearZeroItemsProcessor extends AbstractDataProcessor<ProductionOrderDocument> {
	protected ProductionOrderDocumentClearZeroItemsProcessor() {
		super(ProductionOrderDocument.class);
	}

	@Override
	protected EntityReplicationAction processReplicatable(@NotNull ProductionOrderDocument entity, ReplicationContext replicationContext) {
		// Because the clearing runs first, it takes effect on the entity even if the base
		// processor then declines it.
		entity.clearZeroItems();
		return super.processReplicatable(entity, replicationContext);
	}
}
