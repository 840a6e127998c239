/*
 * Forced replication of this node with the chain: incoming, then outgoing, under a caller-given
 * name shown in the replication events. A failure comes back as an error result, not as an
 * exception (see the replicator).
 */
package resto.replication.backoffice;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.replication.DataReplicator;
import resto.replication.ReplicationExecutionSettings;
import resto.replication.ReplicationMode;
import resto.utils.log4j.RestoLogger;

/**
 * Принудительная репликация узла сети.
 */
public final class ReplicationSlaveServerService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private ReplicationSlaveServerService() {
    }

    /**
     * Реплицирует узел во всех направлениях; name - название запуска.
     */
    @NotNull
    public static BackRegistrationResult runForcedReplicationInternal(@NotNull String name) {
        LOG.info.format("Forced replication requested: %s", name);
        DataReplicator dataReplicator = RestoServiceLocator.get(DataReplicator.class);
        return dataReplicator.replicate(new ReplicationExecutionSettings(name), EnumSet.allOf(ReplicationMode.class));
    }
}
