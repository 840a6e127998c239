/*
 * On the chain edition, renumbers the items of a production document that arrives from a non-chain
 * node into a chain node. Numbering follows the order getItems returns. All other cases pass the
 * document through unchanged, and every case returns REPLICATE.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductionDocument;
import resto.back.store.ProductionDocumentItem;
import resto.customization.EditionManager;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;

public class ProductionDocumentItemsProcessor extends AbstractDataProcessor<ProductionDocument> {

  ProductionDocumentItemsProcessor() {
    super(ProductionDocument.class);
  }

  @Override
  protected EntityReplicationAction processReplicatable(@NotNull ProductionDocument entity, ReplicationContext replicationContext) {
    if (EditionManager.INSTANCE.current().isChain()) {

      ServerNode source = replicationContext.getSourceTargetPair().getSource();
      ServerNode target = replicationContext.getSourceTargetPair().getTarget();

      if (!source.isChainNode() && target.isChainNode()) {
        setItemsForImportFromRms(entity);
      }

    }
    return EntityReplicationAction.REPLICATE;
  }

  private void setItemsForImportFromRms(@NotNull ProductionDocument rmsDocument) {
    int i = 0;
    for (ProductionDocumentItem rmsItem : rmsDocument.getItems()) {
      // Pre-increment makes numbering start at 1, so three items get 1, 2 and 3 whatever numbers
      // they arrived with.
      rmsItem.setNum(++i);
    }
  }

  @Override
  public String getChangeId() {
    // A fixed change id string, returned unchanged on every call.
    return "ProductionDocumentItemsRefactoring";
  }
}
