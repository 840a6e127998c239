/*
 * Gives replication code access to the server's stored singleton records (server instance, chain
 * connection settings and the various replication states) and builds replication event records.
 * Every lookup goes through the entity manager passed to the constructor. Node and department
 * getters fully initialize the loaded graph inside a transaction, so callers can read it after
 * that transaction ends. The get-or-create methods read existing rows first and open a transaction
 * only to create a missing singleton with a fresh Guid.
 */
package resto.replication.dao;

import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.monitoring.SynchroEntity;
import resto.core.EntityUtil;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.replication.ChainConnectionSettings;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationEvent;
import resto.replication.ReplicationResult;
import resto.replication.ReplicationState;
import resto.replication.ReplicationStateSettings;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.replication.SourceTargetPair;
import resto.replication.UocReplicationState;
import resto.replication.push.PushReplicationState;

public abstract class AbstractReplicationDao implements ReplicationDao {

    /**
     * Shared by every method here; all reads, transactions and singleton creation run through this
     * one manager.
     */
    protected final EntityManager em;

    protected AbstractReplicationDao(EntityManager em) {
        this.em = em;
    }

    @NotNull
    @Override
    @Transactional
    public ServerInstance getServerInstance() {
        return em.getSingleton(ServerInstance.class);
    }

    @NotNull
    @Override
    @Transactional
    public ChainConnectionSettings getChainConnectionSettings() {
        return em.getSingleton(ChainConnectionSettings.class);
    }

    @NotNull
    @Transactional
    public UocReplicationState getUocReplicationState() {
        return em.getSingleton(UocReplicationState.class);
    }

    /**
     * Отдел, в котором находится текущий сервер.
     */
    @NotNull
    public DepartmentEntity getRmsDepartment() {
        // The deep initialization runs inside callTransacted, so the department's lazy references
        // are loaded while the session is open and remain readable by callers outside a
        // transaction.
        return em.callTransacted(() -> EntityUtil.deepEnsureInitialized(getServerInstance().getRmsDepartment()));
    }

    /**
     * Узел, соответствующий текущему серверу.
     */
    @NotNull
    @Override
    public ServerNode getCurrentNode() {
        return em.callTransacted(() -> EntityUtil.deepEnsureInitialized(getServerInstance().getCurrentNode()));
    }

    /**
     * Узел текущего сервера.
     */
    @NotNull
    public ServerNode getDepartmentNode() {
        // Reads the same current-node reference of the server instance as getCurrentNode, with the
        // same deep initialization.
        return em.callTransacted(() -> EntityUtil.deepEnsureInitialized(getServerInstance().getCurrentNode()));
    }

    /**
     * Возвращает все неудалённые узлы, относящиеся к указанному департаменту.
     * @param department Департамент, для которого запрашиваются узлы.
     */
    public Collection<ServerNode> getDepartmentNodes(final DepartmentEntity department) {
        return em.callTransacted(() -> {
            // Compares each node's rms department, taken through
            // ServerNode.FUNCTION_RMS_DEPARTMENT, with the given department using equals.
            com.google.common.base.Predicate<ServerNode> hasDepartment = Predicates.compose(Predicates.equalTo(department), ServerNode.FUNCTION_RMS_DEPARTMENT);
            // Collections2.filter returns a live filtered view over the collection from
            // getAllNotDeletedCopy, so the predicate is applied again each time the result is
            // iterated.
            return Collections2.filter(em.getAllNotDeletedCopy(ServerNode.class), hasDepartment);
        });
    }

    @NotNull
    @Override
    public ReplicationState getOrCreateState() {
        // Fast path takes the first existing state without a transaction; only when the read finds
        // none is getOrCreateSingleton called inside a transaction with a new Guid-based state.
        return em.getAll(ReplicationState.class).stream().findFirst()
                .orElseGet(() -> em.callTransacted(() -> em.getOrCreateSingleton(ReplicationState.class, () -> new ReplicationState(Guid.next()))));
    }

    @NotNull
    @Override
    public PushReplicationState getOrCreatePushReplicationState() {
        // Unlike the other state getters, only not-deleted records count here, and more than one
        // is an error instead of taking the first.
        Collection<PushReplicationState> replicationStates = em.getAllNotDeletedCopy(PushReplicationState.class);
        if (replicationStates.size() == 1) {
            return replicationStates.iterator().next();
        } else if (replicationStates.isEmpty()) {
            return em.callTransacted(() -> em.getOrCreateSingleton(PushReplicationState.class,
                    () -> new PushReplicationState(Guid.next())));
        } else {
            // For example, two not-deleted states give "Too many entities of class
            // PushReplicationState: 2: [...]" with the states listed.
            throw RestoException.format("Too many entities of class %s: %d: %s",
                    PushReplicationState.class.getSimpleName(), replicationStates.size(), replicationStates);
        }
    }

    @NotNull
    @Override
    public ReplicationStateSettings getOrCreateStateSettings() {
        // Same read-first pattern as getOrCreateState: any existing settings row is returned,
        // otherwise one is created in a transaction.
        return  em.getAll(ReplicationStateSettings.class).stream().findFirst()
                .orElseGet(() -> em.callTransacted(() -> em.getOrCreateSingleton(ReplicationStateSettings.class,
                        () -> new ReplicationStateSettings(Guid.next()))));
    }

    @NotNull
    public ReplicationEvent createEvent(ReplicationResult replicationResult) {
        // загружаем подключение и узлы результата репликации в текущей сессии
        ReplicationConfig emReplicationConfig = em.get(ReplicationConfig.class, replicationResult.getReplicationConfig().getId());
        // The result's own pair is used only for its ids; both nodes are fetched again so the
        // event refers to instances of the current session.
        final SourceTargetPair sourceTargetPairFromReplicationResult = replicationResult.getSourceTargetPair();
        // getStrict is used for the nodes, while the config above is fetched with plain get.
        ServerNode source = em.getStrict(ServerNode.class, sourceTargetPairFromReplicationResult.getSource().getId());
        ServerNode target = em.getStrict(ServerNode.class, sourceTargetPairFromReplicationResult.getTarget().getId());
        SourceTargetPair txAttachedSourceTargetPair = new SourceTargetPair(source, target);

        // Stamps the event with a new Guid and the current time; the event is only constructed
        // here, not saved.
        return new ReplicationEvent(Guid.next(), new Date(), emReplicationConfig, replicationResult, txAttachedSourceTargetPair);
    }

    @NotNull
    @Override
    public ReplicationEvent createEvent(SynchroEntity synchroEntity, SourceTargetPair txAttachedSourceTargetPair, ReplicationConfig config) {
        // No reloading here: the caller must supply an already attached pair and config. The
        // revision range is copied from the synchro entity.
        return new ReplicationEvent(Guid.next(), new Date(), config, synchroEntity.getRevisionFrom(), synchroEntity.getRevisionTo(),
                txAttachedSourceTargetPair);
    }
}
