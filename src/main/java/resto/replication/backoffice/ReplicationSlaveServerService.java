/*
 * The department server's side of the chain: its registration on the chain server (the chain's
 * registerSlaveServerNode, whose result is saved here: the chain node, the department with its
 * parents, which become this node's department and corporation, the replication configs and the
 * chain's connection settings), and the forced replication of this node with the chain: incoming,
 * then outgoing, under a caller-given name shown in the replication events. A failure of the run
 * comes back as an error result, not as an exception (see the replicator).
 */
package resto.replication.backoffice;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.corporation.CorporatedHierarchy;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.replication.DataReplicator;
import resto.replication.RemoteServerSettings;
import resto.replication.RemoteServiceCaller;
import resto.replication.ReplicationExecutionSettings;
import resto.replication.ReplicationMode;
import resto.replication.ServerInstance;
import resto.replication.ServerNodeInfo;
import resto.replication.dao.ReplicationDao;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.utils.log4j.RestoLogger;

/**
 * Регистрация узла сети на центральном сервере и принудительная репликация узла.
 */
@RemoteService(name = "replicationSlaveServerService")
public final class ReplicationSlaveServerService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private ReplicationSlaveServerService() {
    }

    /**
     * Регистрирует этот узел на центральном сервере serverSettings как подразделение с кодом departmentCode.
     */
    @Op
    @NotTransacted
    @NotNull
    public static BackRegistrationResult registerOnMasterServer(@Arg("serverSettings") RemoteServerSettings serverSettings,
                                                                @Arg("departmentCode") String departmentCode) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        final ByValue<ServerNodeInfo> currentNode = em.callTransacted(() -> dao.getServerInstance().getCurrentNode().toByValueInfo());
        final SlaveServerRegistrationResult result = RemoteServiceCaller.newInstance(serverSettings)
                .call(ReplicationMasterServerService.class, "registerSlaveServerNode", currentNode, departmentCode);
        LOG.info.format("Registration on %s as department %s: %s", serverSettings, departmentCode, result.getRegistrationStatus());
        if (result.getRegistrationStatus() != SlaveRegistrationStatus.SUCCESS
                && result.getRegistrationStatus() != SlaveRegistrationStatus.SUCCESS_ALREADY_REGISTERED) {
            return new BackRegistrationResult(result.getRegistrationStatus(), result.getMessage());
        }
        em.runTransacted(() -> {
            final ServerInstance serverInstance = dao.getServerInstance();
            final Corporation ownCorporation = CorporationService.getCorporation();
            serverInstance.setChainNode(result.saveAndGetChainNode());
            final CorporatedHierarchy hierarchy = result.saveAndGetCorporatedHierarchy();
            serverInstance.setDepartment(hierarchy.getDepartment());
            // the chain's corporation replaces the one the database was set up with
            if (!ownCorporation.equals(hierarchy.getCorporation())) {
                em.delete(ownCorporation);
            }
            result.saveReplicationConfigs();
            serverInstance.setRegistered(true);
            dao.getChainConnectionSettings().setRemoteServerSettings(serverSettings);
        });
        return new BackRegistrationResult(result.getRegistrationStatus());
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
