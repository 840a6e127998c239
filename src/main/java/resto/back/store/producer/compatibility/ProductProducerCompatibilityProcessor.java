/*
 * Converts a product's producers between the single-producer form and the producer set when
 * replicating with the chain. Import folds producerOld into the producers set and clears
 * producerOld. Export collapses the set to its first ordered member and stores that member back in
 * producerOld. Other contexts go to the base processor.
 */
package resto.back.store.producer.compatibility;

import com.google.common.collect.Iterables;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.store.ProductTreeEntity;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Совместимость для одиночного производителя
 */
public class ProductProducerCompatibilityProcessor extends AbstractDataProcessor<ProductTreeEntity> {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    public static final String CHANGE_ID = "ProductProducerCompatibilityProcessor";

    public ProductProducerCompatibilityProcessor() {
        super(ProductTreeEntity.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull ProductTreeEntity entity,
                                                          ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            User producerOld = entity.getProducerOld();
            Set<User> producers = entity.getProducers();
            // A null set is replaced by an empty one, but that set is only stored on the entity if
            // producerOld is added to it.
            if (producers == null) {
                producers = new HashSet<>();
            }
            if (producerOld != null) {
                entity.setProducerOld(null);
                // одиночный производитель переносится в набор производителей
                if (!producers.contains(producerOld)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Adding new producer %s to %s of %s", producerOld, producers, entity));
                    }
                    producers.add(producerOld);
                    entity.setProducers(producers);
                }
            }
            return EntityReplicationAction.REPLICATE;
        } else if (isExportingOnChain(replicationContext)) {
            // Only the first producer from getProducersOrdered survives export. For example,
            // producers [A, B] become producerOld A with the set nulled, and an empty list gives
            // producerOld null.
            User producerOld = Iterables.getFirst(entity.getProducersOrdered(), null);

            entity.setProducers(null);
            entity.setProducerOld(producerOld);

            return EntityReplicationAction.REPLICATE;
        } else {
            return super.processReplicatable(entity, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
