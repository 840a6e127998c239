/*
 * Decides per production order blank from its supplier alone. Blanks with a supplier are dropped
 * and the rest are replicated. getChangeId reports the changeset constant.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.chain.production.ProductionOrderBlank;
import resto.replication.ReplicationContext;

/**
 * Processor, which prevents loading ProductionOrderBlank with suppliers from other node
 */
public class ProductionOrderBlankWithSupplierFilter extends AbstractDataProcessor<ProductionOrderBlank> {
  /**
   * Идентификатор changeset
   */
  public static final String CHANGESET_ID = "ProductionOrderBlankWithSupplierFilter";

  public ProductionOrderBlankWithSupplierFilter() {
    super(ProductionOrderBlank.class);
  }

  @Override
  protected EntityReplicationAction processReplicatable(@NotNull ProductionOrderBlank productionOrderBlank, ReplicationContext replicationContext) {
    // A null supplier means the blank is replicated; any non-null supplier blocks it, whatever the
    // replication direction or nodes.
    return productionOrderBlank.getSupplier() != null ? EntityReplicationAction.NOT_REPLICATE : EntityReplicationAction.REPLICATE;
  }

  @Override
  public String getChangeId() {
    return CHANGESET_ID;
  }
}
