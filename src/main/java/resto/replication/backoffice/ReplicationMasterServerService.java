/*
 * Lets a replication master manage replication configs and tie server nodes to departments, all as
 * remote operations. The config operations store a ReplicationConfig, normalize it with
 * cleanupClasses and refreshDepartmentSpecific, and fire a BackEvents notification. Registration
 * binds a ServerNode to a department in the shared ServerInstance and sets the department's
 * registered flag. It returns the per-mode configs, an incoming ReplicationResult and a terminal
 * token as the secret. Unregistration clears the same two pieces of state and deletes the token,
 * so the ServerInstance mapping and the registered flag must always be changed together.
 */
package resto.replication.backoffice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.hibernate.Criteria;
import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.RestoProperties;
import resto.back.store.DocumentReplicationHelper;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntityManager;
import resto.db.EntityRecord;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.db.XMLConverter;
import resto.db.XmlAsValue;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.HibernateUtil;
import resto.db.upgrade.XMLValue;
import resto.devices.Terminal;
import resto.devices.TerminalTokenManager;
import resto.event.BackEvents;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.localization.generated.RestoServerResources;
import resto.replication.DataReplicator;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationEvent;
import resto.replication.ReplicationMode;
import resto.replication.ReplicationResult;
import resto.replication.ReplicationService;
import resto.replication.RevisionConfig;
import resto.replication.ServerInstance;
import resto.replication.ServerNode;
import resto.replication.ServerNodeInfo;
import resto.replication.SourceTargetPair;
import resto.replication.conversion.AssumedChangeSetsHolder;
import resto.replication.conversion.ReplicationModelAdapter;
import resto.replication.dao.ReplicationDao;
import resto.replication.processor.DataProcessorUtil;
import resto.replication.processor.DataProcessorsChain;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "replicationMasterServerService")
public class ReplicationMasterServerService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Batch save that applies the same normalization as addReplicationConfig before merging. Null
     * entries in the list are skipped, an empty list does nothing, and unlike add and update no
     * BackEvents notification is fired.
     */
    public void saveReplicationConfigs(@Arg("entities")List<ByValue<ReplicationConfig>> entities) {
        for(ByValue<ReplicationConfig> entitie : entities){
            if(entitie != null){
                final ReplicationConfig config = entitie.value();
                config.cleanupClasses();
                config.refreshDepartmentSpecific();
                // The merge runs after normalization, so the cleaned classes and refreshed
                // department-specific data are what get stored.
                config.mergeSaveOrUpdate();
            }
        }
    }

    @Op
    public ReplicationMasterServerResult addReplicationConfig(@Arg("replicationConfig") ByValue<ReplicationConfig> replicationConfig) throws InterruptedException {
        // saveEntity stores the incoming value first. Normalization is then applied to the
        // returned entity inside an updating()/update() pair, so the cleaned state is written back
        // as a second change.
        final ReplicationConfig newReplicationConfig = EntityUtil.saveEntity(replicationConfig);
        newReplicationConfig.updating();
        newReplicationConfig.cleanupClasses();
        newReplicationConfig.refreshDepartmentSpecific();
        newReplicationConfig.update();
        // The event fires only after update(), so listeners see the normalized config rather than
        // the raw client value.
        BackEvents.fireReplicationConfigCreated(newReplicationConfig);
        // The flag in the result is always true on this path.
        return new ReplicationMasterServerResult(newReplicationConfig.getId(), newReplicationConfig.getName(), true);
    }

    @Op
    public boolean removeReplicationConfig(@Arg("replicationConfigId") Guid replicationConfigId) {
        // Soft delete: the entity is only flagged. An unknown id or an already deleted config
        // returns false, so repeated calls fire the deletion event at most once.
        final ReplicationConfig replicationConfig = RestoServiceLocator.get(EntityManager.class).get(ReplicationConfig.class, replicationConfigId);
        if (replicationConfig == null || replicationConfig.isDeleted()) {
            return false;
        }
        replicationConfig.markDeleted();
        // true marks a deletion; restoreReplicationConfig reports the reverse through the same
        // event with false.
        BackEvents.fireReplicationConfigDeleted(replicationConfig, true);
        return true;
    }

    @Op
    public boolean restoreReplicationConfig(@Arg("replicationConfigId") Guid replicationConfigId) {
        final ReplicationConfig replicationConfig = RestoServiceLocator.get(EntityManager.class).get(ReplicationConfig.class, replicationConfigId);
        // Mirror of removal: only a config that exists and is currently deleted can be restored,
        // otherwise false is returned and no event fires.
        if (replicationConfig == null || !replicationConfig.isDeleted()) {
            return false;
        }
        replicationConfig.setDeleted(false);
        BackEvents.fireReplicationConfigDeleted(replicationConfig, false);
        return true;
    }

    @Op
    public ReplicationMasterServerResult updateReplicationConfig(@Arg("replicationConfig") ByValue<ReplicationConfig> replicationConfig) throws InterruptedException {
        // Same sequence as addReplicationConfig, but starting from updateEntity, so the entity
        // must already exist.
        final ReplicationConfig newReplicationConfig = EntityUtil.updateEntity(replicationConfig);
        newReplicationConfig.updating();
        newReplicationConfig.cleanupClasses();
        newReplicationConfig.refreshDepartmentSpecific();
        newReplicationConfig.update();
        BackEvents.fireReplicationConfigUpdated(newReplicationConfig);
        return new ReplicationMasterServerResult(newReplicationConfig.getId(), newReplicationConfig.getName(), true);
    }

    /**
     * Регистрация ноды rms на сервере
     *
     * @param serverNode
     *         модель сервера
     * @param departmentCode
     *         кода подразделения
     */
    @Op
    @NotTransacted
    @NotNull
    @IgnoreUsageCheck("RMS-49712 Метод оставлен для обратной совместимости репликации с RMS до 7.3")
    public XmlAsValue registerSlaveServer(@Arg("serverNode") ByValue<ServerNodeInfo> serverNode,
                                          @Arg("departmentCode") String departmentCode) {
        // The method itself is @NotTransacted, so registration and the XML rewriting below share
        // the single transaction opened by callTransacted.
        final XmlAsValue value = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
            final SlaveServerRegistrationResult result = registerSlaveServerNode(serverNode, departmentCode);
            // Downgrade конфигов, подразделения и корпорированных сущностей
            // в ответе до набора изменений модели 7.2
            final XMLValue resultXml = XMLValue.fromOuterXml(XMLConverter.INSTANCE.getXml(SlaveServerRegistrationResult.class, result));

            // downgrade's return value is not used, so its effect must land on the XML nodes it
            // receives; that is why resultXml.getXml() at the end carries every rewrite.
            final XMLValue replicationConfigs = resultXml.getProperty("replicationConfigs");
            for (XMLValue rc : replicationConfigs.getCollectionValue()) {
                RestoServiceLocator.get(ReplicationModelAdapter.class).downgrade(rc,
                        ReplicationConfig.class.getSimpleName(), AssumedChangeSetsHolder.CHANGE_SET_7_2_6014_0);
            }
            // The department node is rewritten only when the result carries a department. Its type
            // name comes from the data class of the actual value rather than a fixed name.
            ByValue<DepartmentEntity> rmsDepartmentByValue = result.getRmsDepartment();
            if (rmsDepartmentByValue != null) {
                final XMLValue rmsDepartment = resultXml.getProperty("rmsDepartment");
                String type = EntityRecord.getTypeName(TypesUtil.getDataClass(rmsDepartmentByValue.value()));
                RestoServiceLocator.get(ReplicationModelAdapter.class).downgrade(rmsDepartment, type, AssumedChangeSetsHolder.CHANGE_SET_7_2_6014_0);
            }
            final XMLValue corporatedEntities = resultXml.getProperty("corporatedEntities");
            // Each corporated entity is downgraded under its own concrete class name, since one
            // type name cannot cover the whole collection.
            for (XMLValue corporatedEntity : corporatedEntities.getCollectionValue()) {
                RestoServiceLocator.get(ReplicationModelAdapter.class).downgrade(corporatedEntity,
                        corporatedEntity.getConcreteClassName(), AssumedChangeSetsHolder.CHANGE_SET_7_2_6014_0);
            }
            // The rewritten XML is wrapped under the element name "r".
            return new XmlAsValue("r", resultXml.getXml());
        });

        return value;
    }

    /**
     * Регистрация ноды
     *
     * @param serverNode
     *         модель сервера
     * @param departmentCode
     *         код подразделения
     */
    @Op
    @NotNull
    public SlaveServerRegistrationResult registerSlaveServerNode(@Arg("serverNode") ByValue<ServerNodeInfo> serverNode,
                                                                 @Arg("departmentCode") String departmentCode) {
        // The department is looked up by code. If no department matches,
        // ERROR_DEPARTMENT_NOT_FOUND is returned before any node is read or written.
        DepartmentEntity rmsDepartment = CorporationService.getDepartmentById(departmentCode);
        ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
        ServerInstance serverInstance = replicationDao.getServerInstance();

        if (rmsDepartment == null) {
            LOG.warn.format("Department with given code does not exists: %s", departmentCode);
            return SlaveServerRegistrationResult.newInstance(SlaveRegistrationStatus.ERROR_DEPARTMENT_NOT_FOUND);
        }

        // The node is found by the id the client sent; null means this node has never been stored
        // here.
        ServerNode savedNode = RestoServiceLocator.get(EntityManager.class).get(ServerNode.class, serverNode.value().getId());
        SlaveRegistrationStatus status = SlaveRegistrationStatus.SUCCESS;

        // For a node already registered whose department is also registered, the sent installation
        // id must match the stored one (checkInstallationId may throw), and the status becomes
        // SUCCESS_ALREADY_REGISTERED. Independently of that, a request for a different department
        // is refused, and the refusal message names the stored department and its id.
        if (savedNode != null && savedNode.isRegistered()) {
            if (savedNode.getRmsDepartment().isRegistered()) {
                final Guid installationId = ServerNode.parseOldInstallationId(serverNode.value().getInstallationId());
                checkInstallationId(installationId, savedNode);
                status = SlaveRegistrationStatus.SUCCESS_ALREADY_REGISTERED;
            }
            if (!Objects.equals(savedNode.getRmsDepartment(), rmsDepartment)) {
                LOG.warn.format("Cannot re-register server node to departments %s. Server node was registered with another departments: %s.",
                        rmsDepartment, savedNode.getRmsDepartment());
                return SlaveServerRegistrationResult.newInstance(SlaveRegistrationStatus.ERROR_CANT_REREGISTER_NODE,
                        LocalizationUtil.getMessage(RestoServerErrors.Subdivision, savedNode.getRmsDepartment().getName(), savedNode.getRmsDepartment().getDepartmentId()));
            }
        }

        // Second guard, from the department's side. Example: department D is registered and mapped
        // to node A, and node B asks for D. registeredNode is A, which differs from savedNode (B
        // or null), so ERROR_CANT_REREGISTER_DEPARTMENT is returned.
        ServerNode registeredNode = serverInstance.getDepartmentNode(rmsDepartment);

        if (rmsDepartment.isRegistered() && registeredNode != null && !registeredNode.equals(savedNode)) {
            LOG.warn.format("Cannot re-register departments %s to other server node. Department is being replicated with another node: %s.", rmsDepartment, registeredNode);
            return SlaveServerRegistrationResult.newInstance(SlaveRegistrationStatus.ERROR_CANT_REREGISTER_DEPARTMENT);
        }

        // The secret stays null when there is no terminal session or no terminal. Otherwise a new
        // token is issued for the calling terminal and returned to the slave.
        String secret = null;
        TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        if (terminalSession != null) {
            Terminal terminal = terminalSession.getTerminal();
            if (terminal != null) {
                secret = TerminalTokenManager.INSTANCE.issueToken(terminal, null, null).toString();
            }
        }

        // An unknown node id creates a new row from the sent info. A known node has its fields
        // overwritten inside an updating()/update() pair, so the stored node always reflects the
        // latest registration request.
        if (savedNode == null) {
            savedNode = new ServerNode(serverNode.value());
            savedNode.save();
        } else {
            savedNode.updating();
            savedNode.copyFields(serverNode.value());
            savedNode.update();
        }

        // The mapping and the flag are set together; forcedUnregistedDepartment clears both.
        serverInstance.setDepartmentNode(rmsDepartment, savedNode);
        rmsDepartment.setRegistered(true);

        List<ReplicationConfig> configs = new ArrayList<>();

        // One config is added per ReplicationMode in enum order, so the list always has as many
        // entries as there are modes.
        for (ReplicationMode mode : ReplicationMode.values()) {
            ReplicationConfig config = ReplicationService.getConfigForNode(savedNode, mode);
            configs.add(config);
        }

        BackEvents.fireDepartmentRegistration(rmsDepartment);

        final DataReplicator replicator = RestoServiceLocator.get(DataReplicator.class);

        // Describes replication from the current node to the registering node using the
        // replicator's current model change set. It also serves as context for the exporter
        // processors below.
        final ReplicationResult replicationResult = buildIncomingReplicationResult(serverInstance, savedNode, replicator.getCurrentModelChangeSet());

        final SlaveServerRegistrationResult result = SlaveServerRegistrationResult.newInstance(status, configs, serverInstance.getCurrentNode(), rmsDepartment, replicationResult, secret);
        // The corporated entities in the result go through the exporter's processor chain, with
        // replicationResult as context, before the result is returned.
        DataProcessorUtil.filterAndProcessData(result.getExportingCorporatedEntities(), new DataProcessorsChain(replicator.getExporter().getProcessors(), replicationResult), LOG);
        LOG.warn.format("Successfully registered server node to departments %s.", rmsDepartment);

        return result;
    }


    /**
     * Освобождение ноды
     *
     * @param serverNodeId   внутренний ID сервера
     * @param installationId ID установки ноды в старом формате, сверяется с сохранённым
     */
    @Op
    @NotNull
    public SlaveRegistrationStatus unregistedServerNode(@Arg("serverNodeId") Guid serverNodeId, @Arg("installationId") String installationId) {
        // An unknown id, or a node with no department, gives ERROR_NODE_NOT_REGISTERED. Otherwise
        // the installation id is checked first, and a mismatch with the check enabled throws
        // before any state changes.
        ServerNode serverNode = RestoServiceLocator.get(EntityManager.class).get(ServerNode.class, serverNodeId);
        if (serverNode == null || serverNode.getRmsDepartment() == null) {
            return SlaveRegistrationStatus.ERROR_NODE_NOT_REGISTERED;
        }

        checkInstallationId(ServerNode.parseOldInstallationId(installationId), serverNode);

        return forcedUnregistedDepartment(serverNode.getRmsDepartment());
    }

    /**
     * The check is enforced only when RestoProperties enables it: a mismatch then throws a
     * displayable error and aborts the caller. When disabled, the comparison is only logged as
     * "==" or "!=" and the operation goes on. Objects.equals makes two null ids count as equal.
     */
    private static void checkInstallationId(final Guid installationId, final ServerNode serverNode) {
        if (RestoServiceLocator.get(RestoProperties.class).isCheckInstallationId()) {
            if (!Objects.equals(installationId, serverNode.getInstallationId())) {
                throw DisplayableException.error(RestoServerErrors.Replication_node_id_modification_detected_by_master, BrandInfo.SERVER_INSTANCE);
            } else {
                LOG.info(String.format("Installation id is the same: %s for node %s", installationId, serverNode));
            }
        } else {
            LOG.warn.format("Installation id check is disabled. Proceeding with %s %s %s for node %s",
                    installationId, Objects.equals(installationId, serverNode.getInstallationId()) ? "==" : "!=", serverNode.getInstallationId(), serverNode);
        }
    }

    /**
     * Освобождение подразделения от репликации
     *
     * @param rmsDepartment подразделения
     */
    @Op
    @NotNull
    public SlaveRegistrationStatus forcedUnregistedDepartment(@Arg("departments") DepartmentEntity rmsDepartment) {
        // Fails only when the department has no mapped node and its flag is false. Either one
        // alone is enough to proceed, so a department with only one of the two set is still
        // released.
        ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        ServerInstance serverInstance = dao.getServerInstance();
        ServerNode serverNode = serverInstance.getDepartmentNode(rmsDepartment);
        if (serverNode == null && !rmsDepartment.isRegistered()) {
            return SlaveRegistrationStatus.ERROR_NODE_NOT_REGISTERED;
        }

        // Both pieces of registration state are cleared, matching what registerSlaveServerNode
        // sets.
        serverInstance.setDepartmentNode(rmsDepartment, null);
        rmsDepartment.setRegistered(false);

        // Only the calling terminal's token is deleted, and only when one was issued. Without a
        // session nothing is deleted.
        TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        if (terminalSession != null) {
            Terminal terminal = terminalSession.getTerminal();
            if (TerminalTokenManager.INSTANCE.isTokenIssued(terminal)) {
                TerminalTokenManager.INSTANCE.deleteToken(terminal);
            }
        }

        BackEvents.fireDepartmentUnregistration(rmsDepartment);

        return SlaveRegistrationStatus.SUCCESS;
    }

    @Op
    public void updateAllowReplicationSchedules(@Arg("allowReplicationSchedules") boolean allowReplicationSchedules) {
        // getOrCreateStateSettings makes sure a settings record exists before the flag is written.
        RestoServiceLocator.get(ReplicationDao.class).getOrCreateStateSettings().setAllowSchedules(allowReplicationSchedules);
    }

    @Op
    public void updateRMSInstanceToForceReplication(@Arg("departmentId") Collection<DepartmentEntity> departmentsToForce,
                                                    @Arg("isForcedReplication") boolean state) {
        // Forwards the departments and the requested state with a localized admin-action message
        // built for the chain application.
        DocumentReplicationHelper.updateDepartmentsToReplicateNow(departmentsToForce, state,
                LocalizationUtil.getMessage(RestoServerResources.ReplicationNow_AdminAction, BrandInfo.CHAIN_APP_WIN));
    }

    /**
     * Возвращает лог репликации на сервере для ноды подразделения
     *
     * @param department подразделение, лог репликации ноды которого нужно извлечь
     * @return список событий репликации, где нода подразделения источник или получатель
     */
    @Op
    @UsesDB(requiresSync = true, write = false)
    public List<ReplicationEvent> getReplicationLog(@Arg("departmentNode") DepartmentEntity department) {
        // Selects every event where the department's node is either the source or the target. No
        // ordering is applied, so the list comes in whatever order the query returns.
        ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
        ServerInstance serverInstance = replicationDao.getServerInstance();

        final ServerNode departmentNode = serverInstance.getDepartmentNode(department);
        Criteria criteria = HibernateSession.get().createCriteria(ReplicationEvent.class);
        criteria.add(HibernateUtil.or(
                ReplicationEvent.SOURCE_NODE.isEqualTo(departmentNode),
                ReplicationEvent.TARGET_NODE.isEqualTo(departmentNode)
        ));

        // Criteria.list() returns a raw List, so the unchecked cast is suppressed here.
        @SuppressWarnings("unchecked")
        List<ReplicationEvent> events = criteria.list();
        return events;
    }

    /**
     * Построить входящий результат репликации для заданного набора изменений модели.
     */
    protected ReplicationResult buildIncomingReplicationResult(ServerInstance serverInstance, ServerNode targetNode, Set<String> modelChangeSet) {
        // Fixed values RevisionConfig(-1, null) and 0 are passed to the factory. The config is the
        // target node's INCOMING-mode config, and the pair runs from the current node to the
        // target.
        return ReplicationResult.createReplicationResultForSpecifiedModelChangeSet(new RevisionConfig(-1, null),
                0, ReplicationService.getConfigForNode(targetNode, ReplicationMode.INCOMING),
                new SourceTargetPair(serverInstance.getCurrentNode(), targetNode), modelChangeSet, null);
    }

    /**
     * Overload that takes the config from the caller instead of looking up the INCOMING config for
     * the target node.
     */
    protected ReplicationResult buildIncomingReplicationResult(ServerInstance serverInstance, ServerNode targetNode,
                                                               Set<String> modelChangeSet, ReplicationConfig config) {
        return ReplicationResult.createReplicationResultForSpecifiedModelChangeSet(new RevisionConfig(-1, null),
                0, config, new SourceTargetPair(serverInstance.getCurrentNode(), targetNode), modelChangeSet, null);
    }
}
