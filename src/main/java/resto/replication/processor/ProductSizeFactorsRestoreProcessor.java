/*
 * On import, fills in size factors missing from an incoming product, taking them from the copy
 * already stored locally, and then replicates the product. In every other direction the base
 * processor decides.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.utils.ProductHelper;

public class ProductSizeFactorsRestoreProcessor extends AbstractDataProcessor<Product>{

  public ProductSizeFactorsRestoreProcessor() {
    super(Product.class);
  }

  @Override
  protected EntityReplicationAction processReplicatable(@NotNull Product entity, ReplicationContext replicationContext) {
    if (isImporting(replicationContext)) {
      EntityManager em = RestoServiceLocator.get(EntityManager.class);
      // The lookup is by the incoming id and may find nothing for a new product; its result is
      // passed on as is.
      Product existingProduct = em.get(Product.class, entity.getId());
      ProductHelper.restoreMissingFactors(entity, existingProduct);
      return EntityReplicationAction.REPLICATE;
    }

    return super.processReplicatable(entity, replicationContext);
  }
}
