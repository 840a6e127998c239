/*
 * Decides for each cached entity whether to send it, based on the node that last modified it and
 * on the roles of the source and target nodes. The checks run in a fixed order and the first match
 * returns REPLICATE; anything left unmatched is not replicated. The injected EntityManager is used
 * to check whether the entity already exists locally, so that new in-memory, current-period
 * entities are always sent.
 */
package resto.replication.processor;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.index.IntervalCriteria;
import resto.replication.ClassDescription;
import resto.replication.ReplicationContext;
import resto.replication.ServerNode;

public class CurrentNodeFilterProcessor extends AbstractDataProcessor<CachedEntity> {
    /**
     * Used only by mustBeSaved to check whether the entity already exists.
     */
    private final EntityManager entityManager;

    public CurrentNodeFilterProcessor(EntityManager entityManager) {
        super(CachedEntity.class);

        this.entityManager = entityManager;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
        ClassDescription classDescription = replicationContext.getReplicationConfig().
                getDescriptionForClass(entity.getClass());
        ServerNode sourceNode = replicationContext.getSourceTargetPair().getSource();
        ServerNode targetNode = replicationContext.getSourceTargetPair().getTarget();

        // A class whose description forces replication bypasses every node-based check below.
        if (classDescription.isForceReplication())
            return EntityReplicationAction.REPLICATE;

        // реплицируем сущности, у которых неизвестен последний нод изменивший объект
        if (entity.getLastModifyNode() == null)
            return EntityReplicationAction.REPLICATE;

        // сущности, которые нужно сохранить, не фильтруем
        if (mustBeSaved(entity))
            return EntityReplicationAction.REPLICATE;

        // из ветки заведения, обратно только возвращаем сущности, помеченные как полученные с текущего сервера
        if (!targetNode.isPushReplicationBrokerNode() &&
                targetNode.isChainNode() && entity.getLastModifyNode().equals(sourceNode.getGuid()))
            return EntityReplicationAction.REPLICATE;

        // из ветки заведения заливка на сервер репликации, только изначально созданными на данном заведении
        if (sourceNode.isChainNode() && !entity.getLastModifyNode().equals(targetNode.getGuid()))
            return EntityReplicationAction.REPLICATE;

        // Example: the source is a chain node, the target is not a chain node and has guid T, and
        // the entity was last modified by T, already exists and is not forced. No rule matches, so
        // the change is not sent back to the node it came from.
        return EntityReplicationAction.NOT_REPLICATE;
    }

    /**
     * Returns true only for entities not yet known to the entity manager whose loader keeps them
     * in memory and whose date falls inside the current period.
     */
    private boolean mustBeSaved(CachedEntity entity) {
        // проверка, если сущность уже существует - сохранять ее принудительно не нужно
        if (entityManager.get(entity.getClass(), entity.getId()) != null)
            return false;

        CachedEntityLoader<CachedEntity> loader = AllEntityLoaders.getEntityLoader(entity.getClass());
        // The period is taken from the EntityManager obtained through the service locator, not
        // from the injected field.
        IntervalCriteria<Date> currentPeriod = RestoServiceLocator.get(EntityManager.class).getCurrentPeriod(true);

        // сохраняем принудительно объект, если:
        //  -объект должен кешироваться в памяти
        //  -его время находится в изначальном кеш-периоде объекта
        return loader.isCachedInMemory(entity) && loader.isInInterval(entity, currentPeriod);
    }
}
