/*
 * Blocks every production order blank from replication, whatever the direction or nodes, by always
 * answering NOT_REPLICATE. getChangeId reports the class's changeset constant.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.chain.production.ProductionOrderBlank;
import resto.replication.ReplicationContext;

/**
 * Processor, which prevents loading ProductionOrderBlank from other node
 */
public class ProductionOrderBlankFilter extends AbstractDataProcessor<ProductionOrderBlank> {
  /**
   * Идентификатор changeset
   */
  public static final String CHANGESET_ID = "ProductionOrderBlankFilter";

  public ProductionOrderBlankFilter() {
    super(ProductionOrderBlank.class);
  }

  @Override
  protected EntityReplicationAction processReplicatable(@NotNull ProductionOrderBlank productionOrderBlank, ReplicationContext replicationContext) {
    // Both the entity and the context are ignored, so no blank ever gets past this processor.
    return EntityReplicationAction.NOT_REPLICATE;
  }

  @Override
  public String getChangeId() {
    return CHANGESET_ID;
  }
}
