/*
 * Hooks into an AsyncEntityManager's before-commit notification so that, when a transaction
 * deletes entities, the shared DeletedEntityCreator checks decide for each one whether a
 * DeletedEntity record is saved. The listener receives the whole created and deleted sets of a
 * transaction at once, not one event per object. initialize must run before any deletions can be
 * caught, and uninitialize removes the very listener instance that initialize stored. The
 * replicated classes come from ReplicationMetadataRepository, or are given directly as a set in
 * tests.
 */
package resto.db.deleted;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.db.AsyncEntityManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.TransactionCommitListener;
import resto.replication.ReplicationMetadataRepository;
import resto.utils.log4j.RestoLogger;

/**
 * Создает сущности {@link DeletedEntity}, когда удаляется какая-либо реплицируемая сущность
 * (для {@link resto.chain.corporation.Departmentable} запоминается подразделение)
 */
@SuppressWarnings("Duplicates")
public class AemDeletedEntityCreator extends DeletedEntityCreator implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Holds the instance registered by initialize so that uninitialize can pass the same object
     * back; it is null until initialize has run.
     */
    private TransactionCommitListener<CachedEntity> eventListener;
    private final AsyncEntityManager entityManager;

    public AemDeletedEntityCreator(@NotNull AsyncEntityManager entityManager,
            @NotNull ReplicationMetadataRepository replicationMetadata,
            @NotNull TransactionIsReplicatableDiscriminator accountingTransactionProcessor) {
        // Delegates to the set-based constructor with the classes that the replication metadata
        // reports.
        this(entityManager, replicationMetadata.getReplicationClasses(), accountingTransactionProcessor);
    }

    @VisibleForTesting
    public AemDeletedEntityCreator(@NotNull AsyncEntityManager entityManager, @NotNull Set<Class<? extends CachedEntity>> replicatedClasses, @NotNull TransactionIsReplicatableDiscriminator accountingTransactionProcessor) {
        super(replicatedClasses, accountingTransactionProcessor);
        this.entityManager = entityManager;
    }

    @Override
    protected AsyncEntityManager getEntityManager() {
        return entityManager;
    }

    @Override
    public void initialize() {
        eventListener = new AemDeletedEntityListener();
        // Subscribing through the commit hook means every deletion in a transaction is examined
        // together with that transaction's created set, rather than event by event.
        getEntityManager().addBeforeTransactionCommitListener(eventListener);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Subscribed %s on %s", this, entityManager));
        }
    }

    @Override
    public void uninitialize() {
        getEntityManager().removeBeforeTransactionCommitListener(eventListener);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Unsubscribed %s from %s", this, entityManager));
        }
    }

    public class AemDeletedEntityListener implements TransactionCommitListener<CachedEntity> {
        @Override
        public void onCommit(Set<CachedEntity> created, Map<CachedEntity, ByValue<CachedEntity>> backup,
                             Set<CachedEntity> deleted) {
            // Ids are compared as Guid values. For example, an entity created and then deleted in
            // the same transaction has its id in this set, so it produces no DeletedEntity. The
            // backup map is not read.
            final Set<Guid> createdEntityIds = Sets.newHashSet();
            Iterables.addAll(createdEntityIds, Iterables.transform(created, Entity.FUNCTION_ID));

            for (CachedEntity deletedEntity : deleted) {
                // если бы удаленную сущность создавали в той же транзакции, что и удаляют, то искусственного события DeletedEntity
                // не требуется создавать, так как клиенты не узнают о таком локально удаленном объекте
                if (!createdEntityIds.contains(deletedEntity.getId())) {
                    // The base class may still skip the entity, and its boolean result is ignored
                    // here.
                    createDeletedEntityIfNeeded(deletedEntity);
                }
            }
        }
    }
}
