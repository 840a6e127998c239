/*
 * Keeps minimum and maximum store balance levels per department as products move between the chain
 * node and department nodes. When a push reaches a department node, or the chain edition exports
 * to one, only levels for stores of the target's department survive. When the chain edition
 * imports from a department node, locally stored level entries win over incoming ones for the same
 * store. Any other node pairing throws, and the entity is otherwise always replicated.
 */
package resto.replication.processor;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.back.store.ProductTreeEntity;
import resto.back.store.Store;
import resto.back.store.StoreLevelValue;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.EntityManager;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;

class ProductStoreLevelsProcessor extends AbstractDataProcessor<ProductTreeEntity> {

  ProductStoreLevelsProcessor() {
    super(ProductTreeEntity.class);
  }

  @Override
  protected EntityReplicationAction processReplicatable(@NotNull ProductTreeEntity entity, ReplicationContext replicationContext) {
    // Push replication is handled first and independently of the edition, so it never reaches the
    // node-pair check below.
    if (replicationContext.isPushReplication())  {
      if (isImportingOnRms(replicationContext)) {
        ServerNode target = replicationContext.getSourceTargetPair().getTarget();
        setLevelsForExportFromChain(entity, target);
      }
      return EntityReplicationAction.REPLICATE;
    }
    if (EditionManager.INSTANCE.current().isChain()) {

      ServerNode source = replicationContext.getSourceTargetPair().getSource();
      ServerNode target = replicationContext.getSourceTargetPair().getTarget();

      if (source.isChainNode() && !target.isChainNode()) {
        setLevelsForExportFromChain(entity, target);
      }

      else if (!source.isChainNode() && target.isChainNode()) {
        setLevelsForImportFromRms(entity, source);
      }
      else {
        // Two chain nodes or two non-chain nodes have no level rule, so the entity is aborted with
        // an exception.
        throw RestoException.format("Invalid source target pair: source - %s, target - %s", source, target);
      }

    }
    return EntityReplicationAction.REPLICATE;

  }

  private static void setLevelsForExportFromChain(@NotNull ProductTreeEntity entity, @NotNull ServerNode target) {
    // New maps are filled and then set on the entity, so the result holds only entries that were
    // copied in.
    Map<Store, StoreLevelValue> filteredMinimumLevels = new HashMap<>();
    Map<Store, StoreLevelValue> filteredMaximumLevels = new HashMap<>();

    // Iterates over the target department's stores rather than the entity's entries, which drops
    // levels for every other store. For example, levels for S1, S2 and S3 with department stores
    // S1 and S4 leave only S1, and S4 gets no entry.
    for (Store rmsStore : CorporationService.getStores(target.getRmsDepartment())) {
      if (entity.getAllMinimumStoreBalanceLevels().containsKey(rmsStore)) {
        filteredMinimumLevels.put(rmsStore, entity.getAllMinimumStoreBalanceLevels().get(rmsStore));
      }

      if (entity.getAllMaximumStoreBalanceLevels().containsKey(rmsStore)) {
        filteredMaximumLevels.put(rmsStore, entity.getAllMaximumStoreBalanceLevels().get(rmsStore));
      }
    }

    entity.setMinimalStoreBalanceLevels(filteredMinimumLevels);
    entity.setMaximumStoreBalanceLevels(filteredMaximumLevels);
  }

  private static void setLevelsForImportFromRms(@NotNull ProductTreeEntity rmsProduct, @NotNull ServerNode source) {
    if (source.isChainNode()) {
      throw RestoException.format("Cannot process product levels. Source node must be rms.");
    }

    final ProductTreeEntity product = RestoServiceLocator.get(EntityManager.class).get(ProductTreeEntity.class, rmsProduct.getId());
    // A product not yet stored locally keeps all its incoming levels.
    if (product == null) {
      return;
    }

    // Each locally stored maximum level replaces the incoming entry for the same store, and
    // incoming entries for stores without a local level stay. For example, local {S1:5} and
    // incoming {S1:8, S2:3} give {S1:5, S2:3}. The writes go into the map the getter returns.
    for(Map.Entry<Store, StoreLevelValue> entry : product.getAllMaximumStoreBalanceLevels().entrySet()) {
      if (rmsProduct.getAllMaximumStoreBalanceLevels().containsKey(entry.getKey())) {
        rmsProduct.getAllMaximumStoreBalanceLevels().remove(entry.getKey());
      }

      rmsProduct.getAllMaximumStoreBalanceLevels().put(entry.getKey(), entry.getValue());
    }

    // Same merge for the minimum levels: local values win per store.
    for(Map.Entry<Store, StoreLevelValue> entry : product.getAllMinimumStoreBalanceLevels().entrySet()) {
      if (rmsProduct.getAllMinimumStoreBalanceLevels().containsKey(entry.getKey())) {
        rmsProduct.getAllMinimumStoreBalanceLevels().remove(entry.getKey());
      }

      rmsProduct.getAllMinimumStoreBalanceLevels().put(entry.getKey(), entry.getValue());
    }

  }

}
