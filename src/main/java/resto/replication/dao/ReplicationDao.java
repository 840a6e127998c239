/*
 * Declares the data-access contract for replication: lookups of this server's instance, current
 * and department nodes and department, the chain connection settings, the replication, push and
 * UOC state records and state settings, and the creation of a replication event from a synchro
 * entity, a source/target pair and a config. Every method here is declared @NotNull except the
 * forced-class list and the department-node lookup.
 */
package resto.replication.dao;

import com.google.common.collect.ImmutableCollection;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.monitoring.SynchroEntity;
import resto.db.Transactional;
import resto.replication.ChainConnectionSettings;
import resto.replication.ForcedReplicationClass;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationEvent;
import resto.replication.ReplicationState;
import resto.replication.ReplicationStateSettings;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.replication.SourceTargetPair;
import resto.replication.UocReplicationState;
import resto.replication.push.PushReplicationState;

public interface ReplicationDao {
    /**
     * Returns an immutable collection, so callers cannot add or remove forced classes through the
     * result.
     */
    ImmutableCollection<ForcedReplicationClass> getAllForcedReplicationClasses();
    @Transactional @NotNull
    ServerInstance getServerInstance();
    @Transactional @NotNull
    ChainConnectionSettings getChainConnectionSettings();
    @Transactional @NotNull
    UocReplicationState getUocReplicationState();
    @NotNull
    DepartmentEntity getRmsDepartment();
    @NotNull
    ServerNode getCurrentNode();
    @NotNull
    ServerNode getDepartmentNode();
    Collection<ServerNode> getDepartmentNodes(DepartmentEntity department);
    @NotNull
    ReplicationState getOrCreateState();
    @NotNull
    PushReplicationState getOrCreatePushReplicationState();
    @NotNull
    ReplicationStateSettings getOrCreateStateSettings();

    @NotNull
    ReplicationEvent createEvent(SynchroEntity synchro, SourceTargetPair target,
                                 ReplicationConfig config);
}
