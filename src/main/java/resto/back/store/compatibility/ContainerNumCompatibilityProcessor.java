/*
 * During chain import, assigns container numbers on an incoming Product that is already stored
 * locally. Containers stored with a number keep that number, and all others receive consecutive
 * numbers starting from the stored product's nextContainerNum. Incoming num values are never used.
 * Products not yet stored pass through unchanged.
 */
package resto.back.store.compatibility;

import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.store.Container;
import resto.back.store.Product;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Ставит номера карточке упаковки, если она не указана.
 */
public class ContainerNumCompatibilityProcessor extends AbstractDataProcessor<Product> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final String CHANGESET_ID = "ContainerNumCompatibilityProcessor";

    protected ContainerNumCompatibilityProcessor() {
        super(Product.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Product newProduct, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            final Product oldProduct = entityManager.get(Product.class, newProduct.getId());

            if (oldProduct == null) {
                return super.processReplicatable(newProduct, replicationContext);
            }

            // uniqueIndex throws if two stored containers share an id.
            final Map<Guid, Container> oldContainers = Maps.uniqueIndex(oldProduct.getContainers(), Container::getId);

            // Zero means no number has been assigned yet in this pass.
            int newContainerNum = 0;
            for (Container newContainer : newProduct.getContainers()) {
                final Container oldContainer = oldContainers.get(newContainer.getId());
                // Both a container new to the product and one stored with an empty num get a
                // number. Example: nextContainerNum returns 5 and two containers qualify, so they
                // get "5" and "6".
                if (oldContainer == null || oldContainer.getNum().isEmpty()) {
                    /** Определяем номер контейнера:
                     * - если еще не начали подставлять новый, берем следующий из старой схемы
                     * - если уже начали подставлять, инкрементируем */
                    newContainerNum = newContainerNum == 0 ? oldProduct.nextContainerNum() : newContainerNum + 1;
                    LOG.info(String.format("Assigning container.num = %d to container %s of product %s",
                            newContainerNum, newContainer, newProduct));
                    newContainer.setNum(String.format("%d", newContainerNum));
                }
                else {
                    // Copies the stored number, so renumbering done on the sending side does not
                    // take effect here.
                    newContainer.setNum(oldContainer.getNum());
                }
            }
        }
        // Reached for non-chain imports too, always delegating to the base processor for the final
        // action.
        return super.processReplicatable(newProduct, replicationContext);
    }

    @Override
    public String getChangeId() {
        return CHANGESET_ID;
    }
}
