/*
 * On import, merges the containers of the product already stored into the incoming product. Any
 * stored container whose id is missing from the incoming list is added back. A product that gained
 * containers stops updating its last modifying node. The product then goes on to base processing.
 */
package resto.replication.processor;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Container;
import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

public class ProductContainersMergeProcessor extends AbstractDataProcessor<Product> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected ProductContainersMergeProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product product, ReplicationContext replicationContext) {
        // Outside an import, the product passes straight to base processing.
        if (isImporting(replicationContext)) {
            EntityManager em = RestoServiceLocator.get(EntityManager.class);
            final Product oldProduct = em.get(Product.class, product.getId());
            // A product not stored yet has nothing to merge.
            if (oldProduct != null) {
                boolean productUpdated = false;
                Set<Guid> productContainersGuids = Sets.newHashSet();
                Map<String, Container> productContainersNums = Maps.newHashMap();
                // Indexes the incoming containers by id and by num. Where two share a num, the map
                // keeps the later one.
                product.getContainers().stream()
                        .forEach(c -> {
                            productContainersGuids.add(c.getId());
                            productContainersNums.put(c.getNum(), c);
                        });
                for (Container container : oldProduct.getContainers()) {
                    // Matching is by id only; a container with a new id but an old num is still
                    // restored.
                    if (!productContainersGuids.contains(container.getId())) {
                        LOG.info(String.format("Restoring container %s to product %s", container, product));
                        final String containerNum = container.getNum();
                        // A num clash is only logged; the container is restored anyway.
                        if (productContainersNums.containsKey(containerNum)) {
                            LOG.warn.format("Containers with duplicated nums %s were found for %s: %s, %s", containerNum, product, container, productContainersNums.get(containerNum));
                        }

                        // Records the id so later stored containers are checked against the grown
                        // list too.
                        productContainersGuids.add(container.getId());
                        product.getContainers().add(container);
                        productUpdated = true;
                    }
                }

                // Left unchanged when nothing was restored.
                if (productUpdated) {
                    product.setChangeLastModifyNode(false);
                }
            }
        }

        return super.processReplicatable(product, replicationContext);
    }
}
