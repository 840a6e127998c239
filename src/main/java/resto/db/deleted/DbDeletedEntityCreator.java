/*
 * Produces DeletedEntity records for a DbEntityManager by listening to per-object events instead
 * of a commit hook. onCreated records the entity's id in a transaction-local set and onDeleted
 * consults that set, so an object created and deleted inside one transaction yields nothing; every
 * other event is ignored. The set lives in a TransactionLocal made in the constructor and is
 * filled lazily in each transaction. PersistedEntity is always registered as replicated, and the
 * set-based constructor adds the given classes without the assembly-chart and price-list entries
 * that the base set-based constructor adds.
 */
package resto.db.deleted;

import com.google.common.collect.Sets;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.config.ServerComponent;
import resto.db.CachedEntity;
import resto.db.DbEntityManager;
import resto.db.Guid;
import resto.db.ObjectEventListener;
import resto.db.PersistedEntity;
import resto.db.TransactionLocal;
import resto.replication.ReplicationMetadataRepository;
import resto.utils.log4j.RestoLogger;

/**
 * Создает сущность {@link DeletedEntity}, однако применяет другую механику отслеживания созданных сущностей в транзакции:
 * {@link EntityManagerEventListener} событий создания и удаления сущности, который заполняет набор {@link #txLocalCreatedEntityIds}
 */
@SuppressWarnings("unused")
public class DbDeletedEntityCreator extends DeletedEntityCreator implements ServerComponent {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Ids created so far in the current transaction; each transaction starts with no value and
     * gets its own set on first access.
     */
    private TransactionLocal<Set<Guid>> txLocalCreatedEntityIds;
    private EntityManagerEventListener eventListener;
    protected final DbEntityManager entityManager;

    @SuppressWarnings("WeakerAccess")
    public DbDeletedEntityCreator(DbEntityManager entityManager, ReplicationMetadataRepository replicationMetadata,
                          @NotNull TransactionIsReplicatableDiscriminator accountingTransactionProcessor) {
        // Delegates with the classes that the replication metadata reports.
        this(entityManager, replicationMetadata.getReplicationClasses(), accountingTransactionProcessor);
    }

    @SuppressWarnings("WeakerAccess")
    public DbDeletedEntityCreator(DbEntityManager entityManager, Set<Class<? extends CachedEntity>> replicatedClases,
                                  @NotNull TransactionIsReplicatableDiscriminator accountingTransactionProcessor) {
        // Goes through the single-argument constructor first, so PersistedEntity is registered and
        // the transaction local is created before the given classes are added.
        this(entityManager, accountingTransactionProcessor);
        for (Class<? extends CachedEntity> cls : replicatedClases) {
            // устанавливаем, что объекты такого класса реплицируются на сервер
            replicatedClasses.add(cls, true);
        }
    }

    public DbDeletedEntityCreator(DbEntityManager dbEntityManager, @NotNull TransactionIsReplicatableDiscriminator accountingTransactionProcessor) {
        super(accountingTransactionProcessor);
        this.entityManager = dbEntityManager;
        // Every constructor path reaches this line, so PersistedEntity is always registered with
        // true.
        this.replicatedClasses.add(PersistedEntity.class, true);
        // Created here because the listener reads it on every create and delete event once
        // initialize has subscribed.
        this.txLocalCreatedEntityIds = getEntityManager().newTransactionLocal("DbDeletedEntityCreator.dbEntityManager");
    }

    @Override
    protected DbEntityManager getEntityManager() {
        return entityManager;
    }

    @Override
    public void initialize() {
        eventListener = new EntityManagerEventListener();
        // The listener is registered for CachedEntity, and uninitialize must remove this same
        // instance.
        getEntityManager().addListener(CachedEntity.class, eventListener);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Subscribed %s on %s", this, getEntityManager()));
        }
    }

    @Override
    public void uninitialize() {
        getEntityManager().removeListener(CachedEntity.class, eventListener);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Unsubscribed %s from %s", this, getEntityManager()));
        }
    }

    private class EntityManagerEventListener implements ObjectEventListener<CachedEntity> {
        @Override
        public void onCreated(CachedEntity object) {
            // Records the id so that a later delete in the same transaction is recognised as
            // purely local.
            getCreatedEntityIds().add(object.getId());
        }

        @Override
        public void onUpdating(CachedEntity object) {
            // do nothing
        }

        @Override
        public void onUpdated(CachedEntity object) {
            // do nothing
        }

        @Override
        public void onDeleted(CachedEntity object) {
            // For example, an entity created and deleted in one transaction already had its id
            // added by onCreated, so it is skipped. An entity loaded from an earlier transaction
            // is not in the set and goes on to the base-class checks.
            if(!getCreatedEntityIds().contains(object.getId())) {
                createDeletedEntityIfNeeded(object);
            }
        }

        @Override
        public void onUnloading(CachedEntity object) {
            // do nothing
        }

        @Override
        public void onUnloaded(CachedEntity object) {
            // do nothing
        }

        private Set<Guid> getCreatedEntityIds() {
            // get yields null the first time in a transaction. A fresh set is then stored, and
            // later events in that transaction share it.
            Set<Guid> createdEntityIds = txLocalCreatedEntityIds.get();
            if(createdEntityIds == null){
                createdEntityIds = Sets.newHashSet();
                txLocalCreatedEntityIds.set(createdEntityIds);
            }
            return createdEntityIds;
        }
    }
}
