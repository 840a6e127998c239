/*
 * Exposes remote operations that move entity changes between a chain node and department server
 * nodes, both as exported packets pulled by a department and as imported packets pushed to this
 * node. An export checks the caller's registration and license, collects changed entities between
 * a start revision and the maximum exportable revision, then records a ReplicationEvent, advances
 * ReplicationState and updates the department's SynchroEntity. An import validates the packet's
 * revisions against stored state, imports the entities in one transaction and records the same
 * bookkeeping. Failures on either path are recorded in a separate transaction before the exception
 * is rethrown. Helpers build, clone and refresh ReplicationConfig class descriptions against the
 * chain's default configuration, and snapshot publishing reuses the export path for NATS push
 * replication.
 */
package resto.replication;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.Version;
import resto.brand.out.BrandInfo;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.caller.TerminalSession;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.monitoring.SynchroEntity;
import resto.chain.monitoring.SynchroEntityStatus;
import resto.chain.monitoring.dao.SyncroEntityDao;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesExport;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.XMLConverter;
import resto.db.XmlAsValue;
import resto.db.hibernate.HibernateSession;
import resto.db.metadata.ClassResolver;
import resto.db.revisions.RevisionDao;
import resto.db.upgrade.XMLValue;
import resto.event.BackEvents;
import resto.front.CafeSetup;
import resto.licensing.GetConnectionResult;
import resto.licensing.LicenseService;
import resto.licensing.ModuleId;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoDbSetupResources;
import resto.localization.generated.RestoServerErrors;
import resto.replication.backoffice.BackRegistrationResult;
import resto.replication.backoffice.ReplicationSlaveServerService;
import resto.replication.backoffice.SlaveReplicationHolder;
import resto.replication.check.CheckReplicationResponse;
import resto.replication.check.CheckReplicationStatus;
import resto.replication.conversion.AssumedChangeSetsHolder;
import resto.replication.conversion.ReplicationModelAdapter;
import resto.replication.dao.AbstractReplicationDao;
import resto.replication.dao.ReplicationDao;
import resto.replication.push.NatsConnectionManager;
import resto.replication.push.PushReplicationExportService;
import resto.replication.push.PushReplicationSnapshot;
import resto.replication.push.PushReplicationState;
import resto.replication.push.PushReplicationTask;
import resto.rpc.MethodCallSemaphore;
import resto.rpc.NotTransacted;
import resto.rpc.RefuseWhileStarting;
import resto.rpc.RemoteService;
import resto.rpc.RestrictionsHandler;
import resto.rpc.ServicesServlet;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.exceptions.RepeatExceptionHolder;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

/**
 * Exposed under the remote service name "replication"; every method except checkReplicationPush is
 * static and reaches its collaborators through RestoServiceLocator rather than through instance
 * state.
 */
@SuppressWarnings("deprecation")
@RemoteService(name = "replication")
public class ReplicationService {

  /**
   * Shared by all methods for the debug, info, warn and error traces of pull checks, packet sizes,
   * config repair and failures.
   */
  private static final RestoLogger LOG = RestoLogger.getLogger();

  /**
   * Maps a child node's installation id to the license connection id obtained for it, so repeated
   * exchanges from the same installation reuse one connection; it is static and lives for the
   * whole process, and entries are replaced only when found invalid.
   */
  private static final Map<Guid, Guid> CHILD_NODES_WITH_LICENSE_CONNECTIONS = Maps.newHashMap();

  /**
   * Reuses the cached connection when LicenseService still accepts it for the chain connector
   * module; otherwise the stale entry is dropped and a new connection is requested. If the request
   * fails, a DisplayableException carries the license error and nothing is cached, so the next
   * call asks again.
   */
  private static void checkExistingLicenseConnectionOrGetNew(@NotNull Guid installationId) {
    final ModuleId moduleId = ModuleId.RMS_CHAIN_CONNECTOR;
    if (CHILD_NODES_WITH_LICENSE_CONNECTIONS.containsKey(installationId)) {

      Guid existingConnectionId = CHILD_NODES_WITH_LICENSE_CONNECTIONS.get(installationId);
      if (LicenseService.isValidConnectionIdForModule(existingConnectionId, moduleId.getValue())) {
        return;
      } else {
        CHILD_NODES_WITH_LICENSE_CONNECTIONS.remove(installationId);
      }
    }

    GetConnectionResult res = LicenseService.getConnection(moduleId.getValue());
    if (!res.isSuccess()) {
      throw new DisplayableException(res.getErrorMessage());
    }

    CHILD_NODES_WITH_LICENSE_CONNECTIONS.put(installationId, res.getConnectionId());
  }

  /**
   * Оставлена для совместимости
   */
  @Op(dontSendEntityUpdates = true)
  @NotTransacted
  @Deprecated
  @IgnoreUsageCheck("Оставлена для обратной совместимости репликации")
  @RefuseWhileStarting
  public static ReplicationResult getEntitiesUpdateWithAsyncConfirm(
          @Arg("serverNode") ServerNode serverNode,
          @Arg("revisionFrom") int revisionFrom,
          @Arg("installationId") String installationId) {
    // Builds a plain export request: no additional department revisions, no custom config and an
    // empty model change set, then delegates to the common export path.
    RevisionConfig revisionConfig = new RevisionConfig(revisionFrom, Collections.<Guid, Integer>emptyMap());
    // The installation id arrives as a string from older callers, so it is converted to a Guid
    // before the request is created.
    Guid installationIdGuid = ServerNode.parseOldInstallationId(installationId);
    final ReplicationRequest request = ReplicationRequest
            .createExportRequest(serverNode, revisionConfig, null, installationIdGuid)
            .withModelChangeSet(Collections.<String>emptySet());
    return exportEntitiesUpdate(request);
  }

  @Op(dontSendEntityUpdates = true)
  @NotTransacted
  @Deprecated
  @IgnoreUsageCheck("RMS-18314 Оставлена для обратной совместимости репликации с RMS до 1.4 SP4")
  @RefuseWhileStarting
  public static ReplicationResult getEntitiesCustomUpdateWithAsyncConfirm(
          @Arg("serverNode") ServerNode serverNode,
          @Arg("revisionFrom") int revisionFrom,
          @Arg("config") ByValue<ReplicationConfig> configByValue,
          @Arg("installationId") String installationId) {
    RevisionConfig revisionConfig = new RevisionConfig(revisionFrom, Collections.<Guid, Integer>emptyMap());

    Guid instalationIdGuid;
    //Для старых версий rms может замениться на правильный id при синхронизации
    try {
      // A well-formed UUID is used directly; any other string falls back to Guid.named, giving a
      // stable id derived from that string that synchronization may later replace.
      instalationIdGuid = Guid.parseUUID(installationId);
    } catch(RestoException e) {
      instalationIdGuid = Guid.named(installationId);
    }
    // Unlike the variant above, the caller's own config is applied to the request through
    // customConfig instead of being looked up for the node.
    final ReplicationRequest request = ReplicationRequest
            .createExportRequest(serverNode, revisionConfig, null, instalationIdGuid)
            .customConfig(configByValue)
            .withModelChangeSet(Collections.<String>emptySet());
    return exportEntitiesUpdate(request);
  }

  /**
   * @param remoteRMS guid отдела на iikoRMS
   * @return Legacy-имя статуса для обратной совместимости репликации.
   */
  @Op(dontSendEntityUpdates = true)
  @NotTransacted
  @IgnoreUsageCheck("RMS-49712 Оставлена для обратной совместимости репликации с RMS до 7.3")
  @RefuseWhileStarting
  public static @NotNull String checkReplicationRequiredPossible(@Arg("remoteRMS") @NotNull Guid remoteRMS) {
    // Runs the full pull check and reduces the result to the status's legacy name for callers that
    // cannot read CheckReplicationResponse.
    final String legacyName = checkReplicationPull(remoteRMS).getStatus().getLegacyName();
    return legacyName;
  }

  /**
   * @param remoteRMS guid отдела на iikoRMS
   * @return статус репликации
   */
  @Op(dontSendEntityUpdates = true)
  @NotTransacted
  @RefuseWhileStarting
  public static @NotNull CheckReplicationResponse checkReplicationPull(@Arg("remoteRMS") @NotNull Guid remoteRMS) {
    DepartmentEntity department;
    try {
      // getStrict throws when the department is not known on this node, which sends control to the
      // handler below.
      department = RestoServiceLocator.get(EntityManager.class).getStrict(DepartmentEntity.class, remoteRMS);
    } catch (RuntimeException e) {
      // unknown department: allowed if the same failure occurs again, otherwise rethrown
      if (RepeatExceptionHolder.INSTANCE.isOccurredAgain(remoteRMS, e)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug.format("Replication is allowed for unknown RMS %s: %s", remoteRMS, RestoException.getAllCausesMessage(". ", e));
        }
        return new CheckReplicationResponse(CheckReplicationStatus.ALLOWED, null);
      } else {
        throw e;
      }
    }

    // The semaphore is looked up by id, and the null branch below covers the case where no such
    // restriction is configured.
    final MethodCallSemaphore semaphore = RestrictionsHandler.INSTANCE.getSemaphoreById("replicationExportSemaphore");
    final ReplicationStateSettings rss = RestoServiceLocator.get(ReplicationDao.class).getOrCreateStateSettings();
    if (semaphore == null) {
      // no semaphore: the number of concurrent replications is unknown
      if (rss.containsDepartmentToReplicateNow(department)) {
        LOG.debug.format("Replication requested by iikoChain (unknown concurrent): %s", department);
        return new CheckReplicationResponse(CheckReplicationStatus.REQUIRED, null);
      }
      if (rss.isAllowSchedules()) {
        LOG.debug.format("Replication is allowed (unknown concurrent): %s", department);
        return new CheckReplicationResponse(CheckReplicationStatus.ALLOWED, null);
      }
      LOG.debug.format("All replication schedules are temporary disabled (ReplicationStateSettings.allowSchedules): %s", department);
      return new CheckReplicationResponse(CheckReplicationStatus.DENIED, null);
    }

    // currentCount is derived rather than tracked: with a total limit of 10 and 7 available
    // permits, 3 replications are running.
    final int batchLimit = RestoServiceLocator.get(RestoProperties.class).getReplicationParallelThreadBatchLimit();
    final int totalLimit = semaphore.getPermitsLimit();
    final int available = semaphore.availablePermits();
    final int currentCount = totalLimit - available;

    // No free permits means the total limit is reached, so the check answers DENIED even for a
    // department that has been requested for immediate replication.
    if (available == 0) {
      LOG.debug.format(
              "Replication delayed (replication-parallel-thread-total-limit=%d exceeded: %d): %s",
              totalLimit, currentCount, department);
      return new CheckReplicationResponse(CheckReplicationStatus.DENIED, null);
    }
    // The batch limit applies only when it is positive and smaller than the total. Example: total
    // 10, batch 4, available 6 gives currentCount 4, and 4 >= 4 answers DENIED although permits
    // remain.
    if (batchLimit > 0 && totalLimit > batchLimit && currentCount >= batchLimit) {
      LOG.debug.format(
              "Replication delayed (replication-parallel-thread-batch-limit=%d exceeded: %d): %s",
              batchLimit, currentCount, department);
      return new CheckReplicationResponse(CheckReplicationStatus.DENIED, null);
    }

    // Reached only when capacity is free; the order REQUIRED, then ALLOWED, then DENIED is the
    // same as in the branch without a semaphore.
    if (rss.containsDepartmentToReplicateNow(department)) {
      LOG.debug.format("Replication requested by iikoChain (%d concurrent): %s", currentCount, department);
      return new CheckReplicationResponse(CheckReplicationStatus.REQUIRED, null);
    }
    if (rss.isAllowSchedules()) {
      LOG.debug.format("Replication is allowed (%d concurrent): %s", currentCount, department);
      return new CheckReplicationResponse(CheckReplicationStatus.ALLOWED, null);
    }
    LOG.debug.format("All replication schedules are temporary disabled (ReplicationStateSettings.allowSchedules): %s", department);
    return new CheckReplicationResponse(CheckReplicationStatus.DENIED, null);
  }

  /**
   * @param check статус репликации
   * @return результат регистрации
   */
  @IgnoreUsageCheck("RMS-49712 сделано заранее в 7.3 для будущих пушей со стороны чейна, еще не реализованных")
  @Op(dontSendEntityUpdates = true)
  @NotTransacted
  @RefuseWhileStarting
  public @NotNull BackRegistrationResult checkReplicationPush(@Arg("check") @NotNull CheckReplicationResponse check) {
    // Instance method driven by a status the chain pushes to this node; only REQUIRED and
    // SCHEDULED are handled and any other status throws.
    switch (check.getStatus()) {
      case REQUIRED:
        // tryGet may return no session or another implementation; the instanceof test covers both,
        // and only TerminalSessionImpl is marked as a SERVER client before the forced run.
        final TerminalSession terminalSession = TerminalSessionImpl.tryGet();
        if (terminalSession instanceof TerminalSessionImpl) {
          ((TerminalSessionImpl)terminalSession).setClientType("SERVER");
        }
        final BackRegistrationResult result = ReplicationSlaveServerService.runForcedReplicationInternal(
                LocalizationUtil.getMessage(RestoServerErrors.ForcedDataSharingByChain));
        return result;

      case SCHEDULED:
        // A SCHEDULED check that carries no mode set replicates in every ReplicationMode.
        final Set<ReplicationMode> modes = check.getReplicationModes() == null
                ? EnumSet.allOf(ReplicationMode.class)
                : check.getReplicationModes();
        final DataReplicator dataReplicator = RestoServiceLocator.get(DataReplicator.class);
        return SlaveReplicationHolder.doReplicationAsPredefined(dataReplicator, modes);

      default:
        throw RestoException.format("Replication check status not supported: %s.%s",
                check.getStatus().getClass(), check.getStatus().name());
    }
  }

  @Op(dontSendEntityUpdates = true)
  @NotTransacted
  @RefuseWhileStarting
  public static PushReplicationSnapshot publishEntitiesSnapshot(@Arg("exportRequest") @NotNull ReplicationRequest exportRequest,
                                                                @Arg("knownRevision") int knownRevision,
                                                                @Arg("protocolVersion") @NotNull String protocolVersion,
                                                                @Arg("requestingDepartment") @Nullable DepartmentEntity requestingDepartment) {
    RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
    // The preconditions are checked in order: a configured NATS server URL, an initialized NATS
    // connection, then that this node is allowed to publish; each failure throws before any state
    // is read or changed.
    if (StringUtils.isBlank(restoProperties.getPushReplicationNatsServerUrl())) {
      throw RestoException.format("Push-replication is disabled on %s. Specify NATS Server URL by push-replication-nats-server-url option.", BrandInfo.CHAIN_APP_WIN);
    }

    NatsConnectionManager natsConnectionManager = RestoServiceLocator.get(NatsConnectionManager.class);
    if (!natsConnectionManager.isInitialized()) {
      throw RestoException.format("NATS Connection initialization in progress on %s", BrandInfo.CHAIN_APP_WIN);
    }

    if (requestingDepartment != null) {
      LOG.info.format("Entities snapshot is requested by %s", requestingDepartment);
    }

    if (!PushReplicationTask.isPublisher()) {
      throw RestoException.format("Can only publish entities snapshot on Chain or Standalone RMS.");
    }

    ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
    PushReplicationState pushReplicationState = replicationDao.getOrCreatePushReplicationState();
    int lastSnapshotRevision = pushReplicationState.getLastPushSnapshotRevision();
    int lastDeltaRevision = pushReplicationState.getLastPushDeltaRevision();
    String lastSnapshotId = pushReplicationState.getLastPushSnapshotId();
    // Nothing newer than the caller's revision has been published, so the reply carries snapshot
    // id "0" and the last delta revision. Example: last delta 500 and known revision 500 skip the
    // snapshot, while known revision 499 continues.
    if (knownRevision >= lastDeltaRevision) {
      LOG.info.format("New snapshot is not required. Last published revision: %d, known revision: %d.", lastDeltaRevision, knownRevision);
      return new PushReplicationSnapshot("0", lastDeltaRevision);
    }

    PushReplicationExportService pushReplicationExportService = RestoServiceLocator.get(PushReplicationExportService.class);
    // Only one snapshot may be built at a time; a second request fails at once, naming the
    // department that started the running one when it is known.
    if (pushReplicationExportService.isSnapshotIsInProgress()) {
      if (pushReplicationExportService.getSnapshotRequestingDepartment() != null) {
        throw RestoException.format("Snapshot request already in progress. Initial snapshot was requested by %s",
                pushReplicationExportService.getSnapshotRequestingDepartment());
      } else {
        throw RestoException.format("Snapshot request already in progress.");
      }
    }

    // The in-progress flag is set before the try block and cleared in its finally block, so it is
    // reset whether the publish succeeds, reuses an earlier snapshot or throws.
    pushReplicationExportService.setSnapshotIsInProgress(true);
    pushReplicationExportService.setSnapshotRequestingDepartment(requestingDepartment);
    try {

      // If the last published snapshot can be reused - just use it without publication process again.
      if (lastSnapshotId != null &&
              pushReplicationExportService.checkCanReuseSnapshotMessage(NatsConnectionManager.getSnapshotStreamName(),
                      NatsConnectionManager.getSnapshotSubject(lastSnapshotId))) {

        LOG.info.format("New snapshot is not required. Existent with id '%s' will be used instead.", lastSnapshotId);
        return new PushReplicationSnapshot(lastSnapshotId, lastSnapshotRevision);
      }

      // A fresh INCOMING config with a new id and the push class set replaces whatever config the
      // request carried, so the snapshot content depends only on this node's push classes.
      ReplicationConfig replicationConfig = new ReplicationConfig(Guid.next(), "PUSH INCOMING REPLICATION", ReplicationMode.INCOMING);
      replicationConfig.refreshPushClasses();
      exportRequest.customConfig(replicationConfig);
      // A request without a model change set takes the replicator's current one, so the export is
      // built for this node's own model.
      if (exportRequest.getModelChangeSet().isEmpty()) {
        exportRequest.withModelChangeSet(RestoServiceLocator.get(DataReplicator.class).getCurrentModelChangeSet());
      }

      // Because the request is a push request, exportEntitiesUpdate skips the registration,
      // license, event and state updates and only collects data.
      ReplicationResult replicationResult = exportEntitiesUpdate(exportRequest);

      // The snapshot id is the operation date converted to whole epoch seconds, so two snapshots
      // built within the same second of op date get the same id.
      String snapshotId = String.valueOf(Instant.ofEpochMilli(TerminalSessionImpl.getOpDate().getTime()).getEpochSecond());
      return pushReplicationExportService.publishSnapshot(NatsConnectionManager.getSnapshotStreamName(),
              NatsConnectionManager.getSnapshotSubject(snapshotId), snapshotId, replicationResult);
    } catch (Exception e) {
      // Checked exceptions from publishing are wrapped by RestoException.rethrow, so callers see a
      // runtime exception in every failure case.
      throw RestoException.rethrow(e);
    } finally {
      pushReplicationExportService.setSnapshotIsInProgress(false);
    }
  }

  /**
   * @param exportRequest запрос на экспорт
   * @return результат экспорта
   */
  @Op(dontSendEntityUpdates = true)
  @NotTransacted
  @RefuseWhileStarting
  public static ReplicationResult exportEntitiesUpdate(
          @Arg("exportRequest") @NotNull ReplicationRequest exportRequest) {
    // nanoTime is used for the elapsed exchange time because it is not affected by wall-clock
    // changes; toElapsedMillis converts it later.
    final long startExchangeNanos = System.nanoTime();
    final EntityManager em = RestoServiceLocator.get(EntityManager.class);
    final AbstractReplicationDao replicationDao = RestoServiceLocator.get(AbstractReplicationDao.class);

    final ServerNode serverNode = exportRequest.getServerNode();
    final Guid installationId = ServerNode.parseOldInstallationId(exportRequest.getInstallationId());
    final HttpServletRequest httpRequest = ServicesServlet.getHttpRequest();
    // The remote address is available only when the call came over HTTP; a null address leaves the
    // node's stored host unchanged.
    final String remoteAddress = httpRequest == null ? null : httpRequest.getRemoteAddr();

    // Push requests use the config they carry as is; pull requests resolve or refresh the config
    // inside a transaction that also checks registration, updates node and department and, on a
    // chain node, secures a license connection, so a failure there aborts the export before any
    // data is read.
    final ReplicationConfig config = exportRequest.isPushReplicationRequest()
            ? exportRequest.unwrapConfigByValue()
            : em.callTransacted(() -> {
                ReplicationConfig replicationConfig = exportRequest.getOrRefreshReplicationConfig();

                // проверяем регистрацию узла и отдела и обновляем их
                checkRmsRegisteredAndUpdateEntities(
                        serverNode,
                        installationId,
                        remoteAddress,
                        exportRequest.getModelChangeSet());

                if (replicationDao.getServerInstance().getCurrentNode().isChainNode()) {
                  checkExistingLicenseConnectionOrGetNew(installationId);
                }

                return replicationConfig;
              });

    // The holder lets the transactional lambdas below read the result, and lets the failure
    // handler pass on whatever result exists; it is still null if collection itself failed.
    final AtomicReference<ReplicationResult> resultRef = new AtomicReference<>();
    // The node is loaded again by id so its department can be read from the entity manager rather
    // than from the deserialized argument.
    final ServerNode txAttachedServerNode = em.getStrict(ServerNode.class, serverNode.getId());

    if (!exportRequest.isPushReplicationRequest()) {
      // Pull requests from a call center may have their additional department revisions filled
      // from the chain's stored state before data is collected.
      updateExportRequestForCallCenter(exportRequest, txAttachedServerNode.getRmsDepartment());
    }

    try {
      boolean readonly = true;
      boolean lazyResult = false;
      // Retrying on deadlock is requested only when no Hibernate session is already open; export
      // runs read-only and with an eager result in both passes.
      boolean retryOnDeadlock = !HibernateSession.isOpened();
      ReplicationResult result = collectDataByRequest(exportRequest, replicationDao, serverNode, config, false, readonly,
              lazyResult, retryOnDeadlock);

      // A replication processor may ask for the export to be redone after changing data; pending
      // writes are flushed first so the second pass sees them, and at most one repeat is made,
      // flagged through dataExportRepeated.
      if (result.isRepeatReplication()) {
        LOG.info("Export data will be collected once again during replication. "
                + "This is legal and can happen if a replication processor need to change data in the process of export.");
        RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
        result = collectDataByRequest(exportRequest, replicationDao, serverNode, config, true, readonly,
                lazyResult, retryOnDeadlock);
      }

      // Push exports end here: no ReplicationEvent, no ReplicationState change and no
      // SynchroEntity update are recorded for them.
      if (exportRequest.isPushReplicationRequest()) {
        return result;
      }

      resultRef.set(result);
      // Event, state and SynchroEntity are written in one transaction after the read-only
      // collection, so a failure here rolls back all three together.
      em.runTransacted(() -> {
        final ReplicationEvent event = replicationDao.createEvent(resultRef.get());
        event.setEntitiesCount(resultRef.get().getEntitiesCount());
        event.setExchangeTime(toElapsedMillis(startExchangeNanos));
        em.save(event);

        final SourceTargetPair sourceTargetPair = event.getSourceTargetPair();
        final ReplicationState replicationState = replicationDao.getOrCreateState();
        // State is advanced only when the request starts at or before the last revision recorded
        // for this source and target; a request starting beyond it still produces an event but
        // leaves the state as it was.
        if (exportRequest.getRevisionFrom() <= replicationState.getLastRevision(sourceTargetPair)) {
          replicationState.processResult(event, resultRef.get());
        }

        // A successful send is recorded with exchange time 0 and no error, which also clears any
        // earlier send error for the department.
        updateSynchroEntity(resultRef.get(), txAttachedServerNode.getRmsDepartment(), true, true, 0, null);
      });
    } catch (RuntimeException e) {
      LOG.error.format(e, "Failed to build replication packet");
      // Push failures are rethrown without bookkeeping, matching the success path, which records
      // nothing for push either.
      if (exportRequest.isPushReplicationRequest()) {
        throw e;
      }
      // The failure is recorded in its own transaction so it survives even though the export
      // transaction failed; the original exception is rethrown afterwards.
      em.runTransacted(() -> {
        // reload ServerNode inside this transaction
        ServerNode txServerNode = em.getStrict(ServerNode.class, serverNode.getId());
        DepartmentEntity nodeDepartment = txServerNode.getRmsDepartment();
        BackEvents.fireDataReplicationFailed(ReplicationMode.INCOMING.name(), nodeDepartment);
        String errorStacktrace = RestoException.formatStacktraceCutOff(e);

        updateSynchroEntity(resultRef.get(), nodeDepartment, false, true, toElapsedMillis(startExchangeNanos), errorStacktrace);
      });
      throw e;
    }

    return resultRef.get();
  }

  /**
   * Если call-центр не прислал ревизии дополнительных отделов, экспорт идет по ревизиям, сохраненным в чейне.
   */
  private static void updateExportRequestForCallCenter(ReplicationRequest exportRequest, DepartmentEntity department) {
    ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);

    // Only a call-center department whose request carries no additional revisions (null or empty)
    // is changed; otherwise the request's own map is kept.
    if (department.isCallCenter() &&
        MapUtils.isEmpty(exportRequest.getAdditionalDepartmentsRevisions())) {
      ReplicationState replicationState = replicationDao.getOrCreateState();
      Map<Guid, Integer> storedInChain = replicationState.getDepartmentRevisionMap(department.getId(), false);

      exportRequest.setAdditionalDepartmentsRevisions(storedInChain);

      if (LOG.isDebugEnabled()) {
        LOG.debug(String.format("Callcenter requests empty additional revisions, exporting using revisions stored in chain: %s.",
            storedInChain));
      }
    }
  }

  /**
   * Выгрузка данных в рамках единой транзакции.
   */
  private static ReplicationResult collectDataByRequest(
          final ReplicationRequest exportRequest,
          final ReplicationDao replicationDao,
          @NotNull final ServerNode serverNode,
          final ReplicationConfig config,
          final boolean dataExportRepeated,
          final boolean readonly,
          final boolean lazyResult,
          final boolean retryOnDeadlock) {
    final EntityManager em = RestoServiceLocator.get(EntityManager.class);

    // All reads for one export run in a single Hibernate session, so revisionTo and the collected
    // entities come from the same view of the database.
    return HibernateSession.exec(() -> {
      final RevisionDao revisionDao = RestoServiceLocator.get(RevisionDao.class);
      // The upper bound of the packet is fixed before collection, and ReplicationResult carries it
      // back as the revision the receiver will reach.
      final int revisionTo = revisionDao.getMaxExportableRevision();
      final ServerNode txAttachedServerNode = em.getStrict(ServerNode.class, serverNode.getId());

      // The chain node is the source for every pull export and for push on a chain node; only push
      // on a standalone node uses the current node, and requireNonNull fails fast if the chosen
      // node is absent.
      ServerNode sourceNode =
              !exportRequest.isPushReplicationRequest() || !ServerInstance.getCurrent().isStandaloneRms()
                      // Use chain node as source for default replication
                      ? replicationDao.getServerInstance().getChainNode()
                      // In case of Standalone RMS, its node should be used as source for PUSH replication
                      : ServerInstance.getCurrent().getCurrentNode();

      final SourceTargetPair chainToRmsPair = new SourceTargetPair(Objects.requireNonNull(sourceNode), txAttachedServerNode);
      ReplicationResult replicationResult = createReplicationResult(revisionTo, chainToRmsPair, exportRequest, config);
      replicationResult.setDataExportRepeated(dataExportRepeated);
      replicationResult.setPushReplicationType(exportRequest.getPushReplicationType());

      final DataReplicator replicator = RestoServiceLocator.get(DataReplicator.class);
      // The exporter builds the entity set from the result's revision range, config and model
      // change set; size is logged at debug for packets that are sent, and at trace for empty push
      // packets.
      final EntitiesExport<CachedEntity> entitiesExport = replicator.getExporter().getEntitiesExport(replicationResult);
      if (replicationResult.isPushReplication()) {
        if (entitiesExport.size() > 0) {
          if (LOG.isDebugEnabled()) {
            LOG.debug.format("Replication packet for NATS publishing prepared, size: %d", entitiesExport.size());
          }
        }
        else if (LOG.isTraceEnabled()) {
          LOG.trace("Replication packet for NATS publishing prepared, size: 0");
        }
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug(String.format("Sending replication packet for node %s, size: %d", txAttachedServerNode, entitiesExport.size()));
        }
      }

      replicationResult.setEntitiesExport(entitiesExport);

      return replicationResult;
    }, retryOnDeadlock, readonly, lazyResult);
  }

  private static ReplicationResult createReplicationResult(
          int revisionTo,
          SourceTargetPair chainToRmsPair,
          ReplicationRequest exportRequest,
          ReplicationConfig config) {
    // The start point combines the request's main start revision with the per-department start
    // revisions, which may have been replaced for call centers.
    RevisionConfig revisionConfig = new RevisionConfig(
            exportRequest.getRevisionFrom(), exportRequest.getAdditionalDepartmentsRevisions());
    return ReplicationResult.createReplicationResultForSpecifiedModelChangeSet(
            revisionConfig,
            revisionTo,
            config,
            chainToRmsPair,
            exportRequest.getModelChangeSet(),
            exportRequest.getMissingEntities());
  }


  /**
   * Проверяет факт регистрации rms на чейне и обновляет узел и отдел в бд чейна.
   */
  @Transactional
  private static void checkRmsRegisteredAndUpdateEntities(
          @NotNull ServerNode node,
          @NotNull Guid installationId,
          @Nullable String remoteAddress,
          @NotNull Set<String> modelChangeSet) {
    // The checks run in order: not a chain node, node registered, department registered, then
    // installation id; the first failing one throws before any entity is updated.
    if (node.isChainNode()) {
      throw Exceptions.illegalArgument("Import from chain to chain is not supported yet");
    }

    if (!node.isRegistered()) {
      throw DisplayableException.error(RestoServerErrors.Replication_node_is_not_registered_on_chain,
              BrandInfo.SERVER_INSTANCE, BrandInfo.CHAIN_APP_WIN);
    }

    DepartmentEntity department = node.getRmsDepartmentStrict();

    if (!department.isRegistered()) {
      throw DisplayableException.error(RestoServerErrors.Replication_node_is_not_connected_to_chain, BrandInfo.SERVER_INSTANCE);
    }

    RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
    // A node that still has an empty installation id takes the incoming one and skips the
    // comparison; otherwise, when the property enables the check, a different installation id is
    // rejected as a node id change.
    boolean idHasSynced = setInstallationIdForOldVersions(node, installationId);
    if (!idHasSynced && properties.isCheckInstallationId()) {
      if (!installationId.equals(node.getInstallationId())) {
        throw DisplayableException.error(RestoServerErrors.Replication_node_id_modification_detected, BrandInfo.SERVER_INSTANCE);
      }
    }

    // The updates below change persistent entities, so they must run inside the executor context.
    RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();

    // The host is overwritten only for a node that already has an id and only when an address is
    // known; the import path passes null, so it never changes the host.
    if (node.getId() != null && remoteAddress != null) {
      node.setHost(remoteAddress);
    }

    TerminalSession terminalSession = TerminalSessionImpl.tryGet();

    // The client version from the session, in short or long form, is normalized to its long
    // description and stored on both the node and its department.
    if (terminalSession != null && StringUtils.isNotEmpty(terminalSession.getClientVersion())) {
      Version version = Version.fromShortOrLongDescription(terminalSession.getClientVersion());
      node.setVersion(version.getLongDescription());
      department.setVersion(version.getLongDescription());
    }

    // The model change set is stored sorted, so the same set always gives the same order on the
    // node.
    node.setModelChangeSet(new TreeSet<>(modelChangeSet));
  }

  private static boolean setInstallationIdForOldVersions(ServerNode node, Guid installationId) {

    RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
    //если у узла нет instalationId (старая версия), присваиваем его здесь
    if (Guid.EMPTY.equals(node.getInstallationId())) {
      if (!Objects.equals(installationId, node.getInstallationId())) {
        LOG.info(String.format("Assigning installationId %s to %s", installationId, node));
        node.setInstallationId(installationId);
      }
      return true;
    }
    return false;
  }

  @Op(dontSendEntityUpdates = true)
  @NotTransacted
  @RefuseWhileStarting
  public static void importEntitiesUpdate(
          @Arg("update") final ReplicationResult result,
          @Arg("installationId") final String installationId) {
    final long startExchangeNanos = System.nanoTime();
    final EntityManager em = RestoServiceLocator.get(EntityManager.class);
    final AbstractReplicationDao dao = RestoServiceLocator.get(AbstractReplicationDao.class);

    //обновляем конфиг, если изменились поля или классы
    refreshReplicationConfig(result.getReplicationConfig());
    try {
      // The whole import, including validation, entity import, event and state, runs in one
      // transaction, and ReplicationHelper may preload data for the result before running it.
      ReplicationHelper.runAndTryPreloadIfNeeded(result, () ->
          em.runTransacted(() -> {
        // References inside the deserialized packet are resolved first, so the source, target and
        // department read below are entities known to this node.
        EntityUtil.resolveReferences(result);

        final ServerNode thisNode = dao.getServerInstance().getCurrentNode();
        final SourceTargetPair sourceTargetPair = result.getSourceTargetPair();
        final DepartmentEntity department = sourceTargetPair.getSource().getRmsDepartment();

        // A packet addressed to another node is rejected before anything is imported.
        if (!sourceTargetPair.getTarget().equals(thisNode)) {
          throw Exceptions.illegalArgument("Target node is not this node: %s. This node: %s", sourceTargetPair.getTarget(), thisNode);
        }

        // A chain node accepting a packet applies the same registration, installation id and
        // license checks as the export path, with no remote address.
        if (thisNode.isChainNode()) {
          Guid installationIdGuid = ServerNode.parseOldInstallationId(installationId);
          checkRmsRegisteredAndUpdateEntities(
                  sourceTargetPair.getSource(),
                  installationIdGuid,
                  null,
                  result.getModelChangeSet());
          checkExistingLicenseConnectionOrGetNew(installationIdGuid);
        } else if (!sourceTargetPair.getSource().isChainNode()) {
          throw Exceptions.illegalArgument("Source node is not chain: %s", sourceTargetPair.getSource());
        }

        // The start revision must not skip past what was already imported for this pair. Example:
        // last 100 and packet 120..150 throws; packet 90..95 imports but logs a warning because it
        // ends below 100.
        final int lastRevision = getLastRevision(sourceTargetPair.getSource(), sourceTargetPair.getTarget());
        if (result.getRevisionFrom() > lastRevision) {
          throw RestoException.format("Attempt to import replication packet with start revision greater that"
                                      + " last imported revision for node %s. Last revision: %d, incoming start revision: %d",
                  result.getSourceTargetPair().getSource(), lastRevision, result.getRevisionFrom());
        }

        if (result.getRevisionTo() < lastRevision) {
          LOG.warn.format("Possible import of deprecated revision from node %s. Last revision: %d, incoming revision: %d",
                  result.getSourceTargetPair().getSource(), lastRevision, result.getRevisionTo());
        }

        // An empty range is allowed and imported; it is only logged.
        if (result.getRevisionFrom() == result.getRevisionTo()) {
          LOG.warn.format("Replication packet start revision and end revision are same: %d..%d."
                                  + " This occasionally happens during heavy DB updates on iikoRMS. However, previous versions of iikoRMS may stuck in"
                                  + " this state due to bug in DB exception handling. Please, update or restart them if this problem persists."
                                  + " Node: %s, department: %s",
                  result.getRevisionFrom(), result.getRevisionTo(),
                  result.getSourceTargetPair().getSource(), result.getSourceTargetPair().getSource().getSingleDepartmentOrNull());
        }

        final DataReplicator importer = RestoServiceLocator.get(DataReplicator.class);
        // Entities are imported before the event and state are recorded, so a failed import leaves
        // ReplicationState at the last good revision.
        importer.getImporter().importEntities(result);

        final ReplicationEvent event = dao.createEvent(result);
        event.setDepartment(department);
        event.setExchangeTime(toElapsedMillis(startExchangeNanos));
        event.setEntitiesCount(result.getEntitiesCount());
        event.save();

        // Unlike export, import always advances the state from the event and the result, without
        // comparing the start revision.
        dao.getOrCreateState().processResult(event, result);

        BackEvents.fireDataReplicationSucceeded(result.getReplicationConfig().getName(), department);

        // isSend is false because from this node's view the packet was received; the SynchroEntity
        // receive date and error are updated.
        updateSynchroEntity(result, department, true, false, 0L, null);
      }));

      //сбрасываем изменения в бд сразу
      RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
    } catch (RuntimeException e) {
      // The failure is recorded in a separate transaction with the elapsed time and a cut-off
      // stacktrace, and the original exception is then rethrown.
      em.runTransacted(() -> {
        EntityUtil.resolveReferences(result);

        DepartmentEntity department = result.getSourceTargetPair().getSource().getRmsDepartment();
        LOG.error.format(e, "Failed to import replication packet for %s", department);
        BackEvents.fireDataReplicationFailed(result.getReplicationConfig().getName(), department);
        String errorStacktrace = RestoException.formatStacktraceCutOff(e);

        updateSynchroEntity(result, department, false, false, toElapsedMillis(startExchangeNanos), errorStacktrace);
      });
      throw e;
    }
  }

  @NotNull
  public static ReplicationConfig getConfigForNode(ServerNode serverNode, ReplicationMode mode) {
    // Configs can be resolved only for department nodes; a chain node throws
    // UnsupportedOperationException.
    if (serverNode.isChainNode()) {
      throw new UnsupportedOperationException("Initiation by chain is not implemented");
    } else {
      return copyConfigForDepartment(serverNode.getRmsDepartment(), mode);
    }
  }

  @NotNull
  public static ReplicationConfig buildDefaultConfig(ReplicationMode mode) {
    // The config name is a localized message chosen by mode: one text for INCOMING and another for
    // every other mode, with classes filled by refreshClasses.
    final LocalizedMessages message = mode == ReplicationMode.INCOMING
            ? RestoDbSetupResources.DbSetup_ImportInChain
            : RestoDbSetupResources.DbSetup_ExportFromChain;
    final ReplicationConfig config = new ReplicationConfig(Guid.next(), LocalizationUtil.getMessage(message), mode);
    config.refreshClasses();
    return config;
  }

  @NotNull
  private static ReplicationConfig copyConfigForDepartment(DepartmentEntity rmsDepartment,
                                                           ReplicationMode mode) {
    final EntityManager em = RestoServiceLocator.get(EntityManager.class);
    // Searches every non-deleted config of the requested mode that lists this department.
    final List<ReplicationConfig> configs =
      em.getAllNotDeletedCopy(ReplicationConfig.class)
        .stream()
        .filter(config -> config.getReplicationMode() == mode &&
                          config.getDepartmentIds().contains(rmsDepartment.getId()))
        .collect(Collectors.toList());

    // Exactly one match is required: more than one is an illegal state, and none gives a
    // displayable error naming the department.
    if (configs.size() > 1) {
      throw Exceptions.illegalState("Too many replication configs for department: %s of mode %s: %s",
        rmsDepartment, mode, configs);
    }

    if (configs.isEmpty()) {
      throw DisplayableException.error(RestoServerErrors.Replication_node_export_config_not_found, rmsDepartment.getName());
    }

    ReplicationConfig config = cloneReplicationConfigForDepartment(configs.get(0), rmsDepartment);
    return config;
  }

  @VisibleForTesting
  public static ReplicationConfig cloneReplicationConfigForDepartment(ReplicationConfig liveConfig, DepartmentEntity rmsDepartment) {
    // The result of EntityUtil.deepClone is adjusted for a single department: classes refreshed,
    // departments set to this one, compatibility adjusted for its mode and the start date set to
    // the cafe's period start.
    ReplicationConfig config = EntityUtil.deepClone(liveConfig);
    config.refreshClasses();
    config.setDepartments(Collections.singleton(rmsDepartment));
    config.adjustBackCompatibility(rmsDepartment, config.getReplicationMode());
    config.setDateFrom(CafeSetup.getCafe().getPeriodStartDate());
    return config;
  }

  /**
   * Обновляет описания классов в replicationConfig по текущей конфигурации чейна:
   * добавляет описания подклассов и исключенные поля.
   */
  public static ReplicationConfig refreshReplicationConfig(ReplicationConfig oldConfig) {
    ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);
    // The default config for the same mode stands for the chain's current class set and is used
    // both to filter and to enrich the old descriptions.
    ReplicationConfig chainConfig = buildDefaultConfig(oldConfig.getReplicationMode());

    //берем только те классы, которые присутствуют в replication.xml
    Set<ClassDescription> oldDescriptions = filterReplicatedClasses(oldConfig, chainConfig);

    //в чейне держим все используемые классы
    Set<? extends Class<?>> chainClasses = chainConfig.getSupportedClasses().stream()
      .map(description -> description.getReplicatedClass(classResolver))
      .collect(Collectors.toCollection(LinkedHashSet::new));

    // Keyed by resolved class, in the order the filtered descriptions appear, so each old class is
    // expanded once.
    Map<Class<?>, ClassDescription> descriptionsByClass = new LinkedHashMap<>();
    for (ClassDescription cd : oldDescriptions) {
      descriptionsByClass.put(cd.getReplicatedClass(classResolver), cd);
    }

    // Iterates the map, not oldDescriptions, so descriptions added for subclasses inside the loop
    // are not expanded again.
    for (Map.Entry<Class<?>, ClassDescription> entry : descriptionsByClass.entrySet()) {

      Class forceReplicatedClass = entry.getKey();
      ClassDescription description = entry.getValue();
      //для log.warn - собираем информацию отдельно
      Collection<Class<? extends CachedEntity>> noDescription = new LinkedList<>();
      Map<Class<? extends CachedEntity>, Collection<ClassDescription>> severalDescriptions = new LinkedHashMap<>();

      // Subclasses are sought only among classes in the chain's default config, so subclasses the
      // chain does not describe are not added.
      Set<Class<? extends CachedEntity>> subClasses = ReflectionUtil.getSubclasses(chainClasses, forceReplicatedClass);
      StringBuilder sb = new StringBuilder();

      for (Class<? extends CachedEntity> subClass : subClasses) {
        Collection<ClassDescription> cd = getDescriptionByClass(chainConfig, subClass);

        // Each subclass takes the chain's description but inherits the parent's force-replication
        // and only-new or only-update settings. Example: parent A forced, subclass B with one
        // chain description gets B's description marked forced.
        if (cd.size() == 1) {
          ClassDescription descriptionToAdd = cd.iterator().next();
          descriptionToAdd.setForceReplication(description.isForceReplication());
          descriptionToAdd.setOnlyNewAndOnlyUpdate(description);
          oldDescriptions.add(descriptionToAdd);

        } else if (cd.size() > 1) {
          // Several matching descriptions are all logged, and the first one in iteration order is
          // used the same way as a single match.
          severalDescriptions.put(subClass, cd);
          sb.append(String.format("Replicated class has more than one description. Class: %s. Using first of: %s", subClass, cd));

          ClassDescription descriptionToAdd = cd.iterator().next();
          descriptionToAdd.setForceReplication(description.isForceReplication());
          descriptionToAdd.setOnlyNewAndOnlyUpdate(description);
          oldDescriptions.add(descriptionToAdd);

        } else if (cd.isEmpty()){
          // A subclass with no chain description is not added and is only listed in a warning.
          noDescription.add(subClass);
        }
      }
      if (!severalDescriptions.isEmpty()) {
        LOG.warn(sb.toString());
      }
      if(!noDescription.isEmpty()) {
        LOG.warn.format("Replicated classes have no descriptions: %s", noDescription);
      }
    }
    // The config passed in is changed in place: its classes become the filtered and expanded set,
    // with excluded fields taken from the chain config.
    oldConfig.setClasses(addExcludedFields(oldDescriptions, chainConfig));

    return oldConfig;
  }

  //берем только те классы, которые присутствуют в replication.xml c учетом моды репликации
  private static Set<ClassDescription> filterReplicatedClasses(ReplicationConfig oldVersionConfig,
                                                               ReplicationConfig newVersionConfig) {

    // Insertion order is kept so the resulting class list follows the order of the old config.
    Set<ClassDescription> descriptions = new LinkedHashSet<>();

    ReplicationMetadataRepository repository = RestoServiceLocator.get(ReplicationMetadataRepository.class);
    //Все классы, присутствующие в replication.xml
    Collection<Class<? extends CachedEntity>> allowedClasses = repository.getReplicationClasses();

    //Информация для отладки по не поддерживаемым и поддерживаемым в других режимах репликации классов
    Collection<String> unSupportedClasses = new LinkedHashSet<>();
    Collection<String> supportedInAnotherModeClasses = new LinkedHashSet<>();

    // Each old description falls into one of three cases: the chain describes the class in this
    // mode, the class is unknown to the metadata repository, or it is known there but only for
    // another mode.
    for (ClassDescription old : oldVersionConfig.getSupportedClasses()) {
      Class replicatedClass = old.getReplicatedClass(RestoServiceLocator.get(ClassResolver.class));
      ClassDescription classDescription = newVersionConfig.tryGetDescriptionForClass(replicatedClass);

      //стандартный режим - клиент подготовил корректно набор классов под режим репликации
      if (classDescription != null) {
        descriptions.add(classDescription);
        continue;
      }

      //класс нигде не поддерживается - пропускаем
      if (!allowedClasses.contains(replicatedClass)) {
        unSupportedClasses.add(replicatedClass.getSimpleName());
        continue;
      }

      //Класс не поддерживается на клиенте в текущем режиме репликации, но поддерживается в другом режиме
      //Поэтому реплицируем его, но логируем этот факт
      supportedInAnotherModeClasses.add(replicatedClass.getSimpleName());
      // In the last case the old description from the request is kept as is instead of being
      // dropped.
      descriptions.add(old);
    }

    //логируем потери
    if (!unSupportedClasses.isEmpty()) {
      // Dropped and kept-from-request classes are logged once per refresh by simple name, not once
      // per class.
      LOG.warn.format("Following classes have no description in replication.xml for any replication mode, so they will not be replicated: %s",
          unSupportedClasses);
    }
    if (!supportedInAnotherModeClasses.isEmpty()) {
      LOG.warn.format("Following classes have no description in replication.xml for replication mode '%s' and will be replicated using description from request: %s",
          newVersionConfig.getReplicationMode(), supportedInAnotherModeClasses);
    }

    return descriptions;
  }

  @NotNull
  private static Collection<ClassDescription> getDescriptionByClass(ReplicationConfig config, Class clazz) {
    ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);
    // Matches by exact class equality, so descriptions of superclasses or subclasses are not
    // returned.
    List<ClassDescription> classMatches = config.getSupportedClasses().stream()
      .filter(description -> description.getReplicatedClass(classResolver).equals(clazz))
      .collect(Collectors.toList());
    return classMatches;
  }

  // берем исключенные поля из описаний классов новой конфигурации
  private static Iterable<ClassDescription> addExcludedFields(Iterable<ClassDescription> classes, ReplicationConfig newVersionConfig) {

    // Where the chain config describes the same class, its excluded field names, fields and trim
    // values replace the old ones; classes it does not describe keep their existing exclusions.
    for(ClassDescription description : classes) {
      Class forceReplicatedClass = description.getReplicatedClass(RestoServiceLocator.get(ClassResolver.class));
      ClassDescription cd = newVersionConfig.tryGetDescriptionForClass(forceReplicatedClass);
      if (cd != null) {
        description.setExcludedFieldNames(cd.getExcludedFieldNames());
        description.setExcludedFields(cd.getExcludedFields());
        description.setExcludedFieldTrimValues(cd.getExcludedFieldTrimValues());
      }
    }
    return classes;
  }

  @Op
  @IgnoreUsageCheck("RMS-34995 Метод оставлен для обратной совместимости репликации с RMS до 3.8")
  public static int getLastRevision(
          @Arg("sourceNode") ServerNode sourceNode,
          @Arg("targetNode") ServerNode targetNode) {
    final ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
    // Reads the last revision stored for the directed pair, so source and target swapped give a
    // different entry.
    return dao.getOrCreateState().getLastRevision(new SourceTargetPair(sourceNode, targetNode));
  }

  /**
   * Возвращает:
   *  - последнюю реплицированную ревизию (всегда)
   *  - последние реплицированные ревизии по отделам для отдела targetNode
   */
  @Op
  public static RevisionConfig getLastRevisions(
      @Arg("sourceNode") @NotNull ServerNode sourceNode,
      @Arg("targetNode") @NotNull ServerNode targetNode) {
    ReplicationState replicationState = RestoServiceLocator.get(ReplicationDao.class).getOrCreateState();
    int mainRevision = replicationState.getLastRevision(new SourceTargetPair(sourceNode, targetNode));

    Map<Guid, Integer> additionalDepartmentsRevisions = null;

    // The per-department map is filled only for a department target; for a chain target the
    // additional revisions stay null.
    if (!targetNode.isChainNode()) {
      additionalDepartmentsRevisions =
        replicationState.getDepartmentRevisionMap(targetNode.getRmsDepartment().getId(), false);
    }
    return new RevisionConfig(mainRevision, additionalDepartmentsRevisions);
  }

  /**
   * Возвращает исходящую конфигурацию репликации узла в виде xml, приведенного к модели 7.2.
   */
  @Op
  @NotTransacted
  @IgnoreUsageCheck("RMS-49712 Метод оставлен для обратной совместимости репликации с RMS до 7.3")
  public static @NotNull XmlAsValue getExportConfigForNode(@Arg("node") ServerNode node) {
    // The config is resolved in a transaction, serialized to XML and downgraded to the 7.2 model
    // change set, so callers get XML in that older model shape.
    final XmlAsValue value = RestoServiceLocator.get(EntityManager.class).callTransacted(() -> {
      final ReplicationConfig config = getConfigForNode(node, ReplicationMode.OUTGOING);
      final XMLConverter xmlConverter = XMLConverter.INSTANCE;
      final XMLValue xmlValue = XMLValue.fromOuterXml(xmlConverter.getXml(ReplicationConfig.class, config));

      final ReplicationModelAdapter adapter = RestoServiceLocator.get(ReplicationModelAdapter.class);
      adapter.downgrade(xmlValue, "ReplicationConfig", AssumedChangeSetsHolder.CHANGE_SET_7_2_6014_0);

      return new XmlAsValue("r", xmlValue.getXml());
    });
    return value;
  }

  @Op
  public static @NotNull ByValue<ReplicationConfig> getExportConfigForServerNode(
          @Arg("node") ServerNode node) {
    // Returns the cloned OUTGOING config for a department node wrapped by value; a chain node
    // makes getConfigForNode throw.
    ByValue<ReplicationConfig> replicationConfigByValue = ByValue.wrap(getConfigForNode(node, ReplicationMode.OUTGOING));
    return replicationConfigByValue;
  }

  @Op(dontSendEntityUpdates = true)
  public static void reportRmsImportError(
          @Arg("department") DepartmentEntity department,
          @Arg("importDurationMillis") @Nullable Integer importDurationMillis,
          @Arg("error") String error) {

    BackEvents.fireDataReplicationFailed(ReplicationMode.INCOMING.name(), department);
    // A missing duration is treated as 0; isSend is true because the failure is recorded on the
    // send side, and no result is passed, so revision fields keep their previous values.
    importDurationMillis = MoreObjects.firstNonNull(importDurationMillis, 0);
    updateSynchroEntity(null, department, false, true, importDurationMillis, error);
  }

  @Op(dontSendEntityUpdates = true)
  public static void reportRmsImportSuccess(
          @Arg("department") DepartmentEntity department,
          @Arg("importDurationMillis") @Nullable Integer importDurationMillis) {

    // Only the success event is fired; the SynchroEntity is not changed here.
    BackEvents.fireDataReplicationSucceeded(ReplicationMode.INCOMING.name(), department);
  }

  @Transactional
  private static void updateSynchroEntity(@Nullable final ReplicationResult result,
                                          @NotNull final DepartmentEntity department,
                                          final boolean success,
                                          final boolean isSend,
                                          final long exchangeTimeMillis,
                                          @Nullable final String errorStacktrace) {
    // SynchroEntity bookkeeping exists only on a chain instance; on other nodes the method does
    // nothing.
    if (ServerInstance.isChain()) {
      final SyncroEntityDao dao = RestoServiceLocator.get(SyncroEntityDao.class);
      final SynchroEntity synchroEntity = dao.getOrCreateFor(department);
      // Send and receive are tracked separately: success sets the matching date, and the error
      // field is always overwritten, so a success with null error clears the previous one.
      if (isSend) {
        if (success) {
          synchroEntity.setLastSendDate(new Date());
        }
        synchroEntity.setLastSendError(errorStacktrace);
        // The overall status is SUCCESS only when this side succeeded and the other side has no
        // stored error. Example: a successful send while the last receive error is set still gives
        // FAILED.
        synchroEntity.setStatus(success && synchroEntity.getLastReceiveError() == null
                ? SynchroEntityStatus.SUCCESS
                : SynchroEntityStatus.FAILED);
      } else {
        if (success) {
          synchroEntity.setLastReceiveDate(new Date());
        }
        synchroEntity.setLastReceiveError(errorStacktrace);
        synchroEntity.setStatus(success && synchroEntity.getLastSendError() == null
                ? SynchroEntityStatus.SUCCESS
                : SynchroEntityStatus.FAILED);
      }
      // Revision range and entity count are copied only when a result exists; the failure paths
      // pass null when collection failed.
      if (result != null) {
        synchroEntity.setRevisionFrom(result.getRevisionFrom());
        synchroEntity.setRevisionTo(result.getRevisionTo());
        synchroEntity.setEntitiesCount(result.getEntitiesCount());
      }
      // A failure also writes a ReplicationEvent through fireReplicationEventFailed, using the
      // error just stored.
      if (!success) {
        fireReplicationEventFailed(synchroEntity, exchangeTimeMillis, isSend);
      }
    }
  }

  /**
   * Filling revision journal if there is some problems on import/export processes.
   */
  @Transactional
  private static void fireReplicationEventFailed(final SynchroEntity synchroEntity,
                                                 final long exchangeTimeMillis,
                                                 final boolean isSend) {
    if (synchroEntity == null) {
      return;
    }

    final SourceTargetPair sourceTargetPair;
    final ReplicationConfig config;
    final String errorMessage;

    final ReplicationDao replicationDao = RestoServiceLocator.get(ReplicationDao.class);
    final ServerInstance serverInstance = replicationDao.getServerInstance();
    final ServerNode chainNode = serverInstance.getChainNode();
    final ServerNode departmentNode = serverInstance.getDepartmentNodeLast(synchroEntity.getDepartment());

    // The direction follows isSend: a send goes chain to department with the department's INCOMING
    // config, a receive goes department to chain with its OUTGOING config copy.
    if (isSend) {
      sourceTargetPair = new SourceTargetPair(chainNode, departmentNode);
      config = getConfigForNode(departmentNode, ReplicationMode.INCOMING);
      errorMessage = synchroEntity.getLastSendError();
    } else {
      sourceTargetPair = new SourceTargetPair(departmentNode, chainNode);
      config = copyConfigForDepartment(departmentNode.getRmsDepartmentStrict(), ReplicationMode.OUTGOING);
      errorMessage = synchroEntity.getLastReceiveError();
    }

    // The config is looked up again by id through the entity manager, so the event references the
    // stored config rather than the adjusted copy.
    final ReplicationConfig emConfig = RestoServiceLocator.get(EntityManager.class).getStrict(ReplicationConfig.class, config.getId());
    final ReplicationEvent event = replicationDao.createEvent(synchroEntity, sourceTargetPair, emConfig);
    event.setError(errorMessage);
    event.setEntitiesCount(synchroEntity.getEntitiesCount());
    event.setExchangeTime(exchangeTimeMillis);
    event.setSuccess(false);
    event.save();
  }

  private static long toElapsedMillis(long startNanos) {
    // Nanoseconds are divided by NANOS_PER_MILLI and checked to fit an int; Math.toIntExact throws
    // ArithmeticException once the elapsed time exceeds Integer.MAX_VALUE milliseconds, about 24.8
    // days.
    return Math.toIntExact((System.nanoTime() - startNanos) / DateUtils.NANOS_PER_MILLI);
  }
}
