/*
 * Decides, from the node that last modified a cached entity, whether a pull replication sends it,
 * so an entity changed on the target is not sent back to it. Push replication always replicates.
 * In pull mode, a class marked for forced replication or an entity with a null lastModifyNode is
 * replicated. An entity last modified by the target is filtered only when export filtering is
 * enabled and the stored last revision for this source-target pair equals the context's
 * revisionFrom. An entity last modified by any other node is dropped when the target is a chain
 * node and the other-RMS property is on.
 */
package resto.replication.processor;

import com.google.common.base.Objects;

import org.jetbrains.annotations.NotNull;

import resto.RestoProperties;
import resto.db.CachedEntity;
import resto.replication.ClassDescription;
import resto.replication.ReplicationContext;
import resto.replication.SourceTargetPair;
import resto.replication.dao.ReplicationDao;
import resto.utils.log4j.RestoLogger;

/**
 * Filter by lastModifyNode.
 * <p/>
 * ЧОК не должен реплецировать на РМС те сущности, которые РМС изменил.
 * <p/>
 * РМС не должен реплецировать на ЧОК те сущности, которые ЧОК изменил.
 */
public class LastModifyNodeFilter extends AbstractDataProcessor<CachedEntity> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private final ReplicationDao replicationDao;
    private final RestoProperties restoProperties;

    protected LastModifyNodeFilter(RestoProperties restoProperties, ReplicationDao replicationDao) {
        super(CachedEntity.class);
        this.restoProperties = restoProperties;
        this.replicationDao = replicationDao;
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull CachedEntity entity, ReplicationContext replicationContext) {
        // Push replication reaches the REPLICATE at the end of the method.
        if (replicationContext.isPushReplication()) {
            // никогда не фильтруем

        } else {
            ClassDescription classDescription = replicationContext.getReplicationConfig().getDescriptionForClass(entity.getClass());
            if (classDescription.isForceReplication()) {
                return EntityReplicationAction.REPLICATE;
            }

            // A null lastModifyNode is read as a change made on the source node itself.
            boolean lastModifiedBySourceNode = entity.getLastModifyNode() == null;
            if (lastModifiedBySourceNode) {
                return EntityReplicationAction.REPLICATE;
            }

            // Сущность обновлена на целевой ноде
            SourceTargetPair sourceTargetPair = replicationContext.getSourceTargetPair();
            boolean isReplicate = true;
            boolean lastModifiedByTargetNode = Objects.equal(entity.getLastModifyNode(), sourceTargetPair.getTarget().getId());
            if (lastModifiedByTargetNode) {
                if (restoProperties.isFilterReplicationByLastModifyNodeOnExport()) {
                    // Если в реплике уже была такая же ревизия (т.е. скорее всего эта же сущность, ну или более новая),
                    // то фильтруем такую сущность.
                    int localLastRevision = replicationDao.getOrCreateState().getLastRevision(sourceTargetPair);
                    int replicationRevisionFrom = replicationContext.getRevisionFrom();
                    // Example: a stored last revision of 120 and a revisionFrom of 120 give
                    // NOT_REPLICATE, while 118 against 120 replicates and is logged at debug.
                    isReplicate = localLastRevision != replicationRevisionFrom;
                    if (isReplicate && LOG.isDebugEnabled()) {
                        LOG.debug(String.format("Entity has lastModifyNode equal to target node %s. Local last revision %s; replication last revision %s. Entity: %s", entity.getLastModifyNode(), localLastRevision, replicationRevisionFrom, entity));
                    }
                }
            } else if (sourceTargetPair.getTarget().isChainNode() && restoProperties.isFilterReplicationExportByLastModifyNodeAnotherRms()) {
                // компания на нескольких РМС. Не отдаем сущности, у которых lastModifyNode это другая РМС
                isReplicate = false;
            }
            return isReplicate ? EntityReplicationAction.REPLICATE : EntityReplicationAction.NOT_REPLICATE;
        }

        return EntityReplicationAction.REPLICATE;
    }
}
