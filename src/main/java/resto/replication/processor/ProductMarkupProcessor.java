/*
 * Reshapes a product's price markup as it moves between the chain node and a department node. When
 * a push reaches a department node, or the chain edition exports to one, the target department's
 * own markup becomes the plain markup and the per-department markups are cleared. When the chain
 * edition imports from a department node, the incoming plain markup is stored as that department's
 * entry, and the chain's saved plain markup is put back. Any other node pairing throws, and every
 * path that does not throw returns REPLICATE.
 */
package resto.replication.processor;

import java.math.BigDecimal;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.store.ProductTreeEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;
import resto.utils.DecimalUtils;

class ProductMarkupProcessor extends AbstractDataProcessor<ProductTreeEntity> {

  protected ProductMarkupProcessor() {
    super(ProductTreeEntity.class);
  }

  @Override
  protected EntityReplicationAction processReplicatable(@NotNull ProductTreeEntity entity, ReplicationContext replicationContext) {
    // Push replication is settled here, before the edition check, so a push is never rejected as
    // an invalid node pair.
    if (replicationContext.isPushReplication())  {
      if (isImportingOnRms(replicationContext)) {
        ServerNode target = replicationContext.getSourceTargetPair().getTarget();
        setMarkupForExportFromChain(entity, target);
      }
      return EntityReplicationAction.REPLICATE;
    }
    if (EditionManager.INSTANCE.current().isChain()) {
      ServerNode target = replicationContext.getSourceTargetPair().getTarget();
      ServerNode source = replicationContext.getSourceTargetPair().getSource();

      if (source.isChainNode() && !target.isChainNode()) {
        setMarkupForExportFromChain(entity, target);
      }

      else if (!source.isChainNode() && target.isChainNode()) {
        setMarkupForImportFromRms(entity, source);
      }
      else {
        // Two chain nodes or two non-chain nodes have no markup rule, so the entity is aborted
        // with an exception.
        throw RestoException.format("Invalid source target pair: source - %s, target - %s", source, target);
      }
    }
    return EntityReplicationAction.REPLICATE;
  }

  private static void setMarkupForExportFromChain(@NotNull ProductTreeEntity entity, @NotNull ServerNode target) {
    // The target department's markup is read before the per-department markups are cleared, so the
    // plain markup sent out is that department's value.
    entity.setPriceMarkupPercent(entity.getPriceMarkupFor(target.getRmsDepartment()));
    entity.clearDepartmentPriceMarkups();
  }

  private void setMarkupForImportFromRms(@NotNull ProductTreeEntity rmsProduct, @NotNull ServerNode source) {
    if (source.isChainNode()) {
      throw RestoException.format("Cannot process product markup. Source node must be rms.");
    }

    BigDecimal departmentMarkup = rmsProduct.getPriceMarkupFor(source.getRmsDepartment());
    BigDecimal rmsMarkup = rmsProduct.getPriceMarkupPercent();

     // The department entry is written only when it differs under DecimalUtils.areEqual. For
     // example, an incoming plain markup of 15 against a stored entry of 10 sets the entry to 15.
     if (!DecimalUtils.areEqual(departmentMarkup, rmsMarkup)){
      rmsProduct.setPriceMarkupFor(source.getRmsDepartment(), rmsMarkup);
    }

    // The incoming plain markup is replaced by the locally saved one, so the department node's
    // value never overwrites the chain's own. A product not yet stored keeps the incoming value.
    ProductTreeEntity savedEntity = RestoServiceLocator.get(EntityManager.class).get(ProductTreeEntity.class, rmsProduct.getId());
    if (savedEntity != null) {
      rmsProduct.setPriceMarkupPercent(savedEntity.getPriceMarkupPercent());
    }
  }
}
