/*
 * Drives data replication between this node and the chain server. Each run asks the chain for its
 * last known revisions through getCaller, checks them against local ones, then pulls an export and
 * imports it in a transaction, or builds a local export and pushes it. Every successful run is
 * recorded as a ReplicationEvent, and the replication state is advanced. Missing references
 * reported by a failed import are kept in missingReferences and sent with the next export request,
 * and that set is cleared once an import succeeds. Forced import of scheduled classes runs before
 * and after every incoming import.
 */
package resto.replication;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.CachedEntityInfo;
import resto.DisplayableException;
import resto.IncorrectReferenceException;
import resto.MissingReference;
import resto.RestoException;
import resto.RestoProperties;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesExport;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.HibernateSession;
import resto.db.metadata.ClassResolver;
import resto.db.revisions.RevisionDao;
import resto.event.BackEvents;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.backoffice.BackRegistrationResult;
import resto.replication.backoffice.ReplicationResultWithException;
import resto.replication.backoffice.SlaveRegistrationStatus;
import resto.replication.conversion.ModelChangeAdapter;
import resto.replication.conversion.ReplicationModelAdapter;
import resto.replication.conversion.RmsReplicationModelAdapter;
import resto.replication.dao.AbstractReplicationDao;
import resto.replication.dao.ReplicationDao;
import resto.replication.export.CompositeDataExporter;
import resto.replication.importer.CompositeDataImporter;
import resto.replication.processor.DataProcessor;
import resto.replication.push.PushReplicationSnapshot;
import resto.rpc.NotTransacted;
import resto.rpc.ServiceMethodCaller;
import resto.rpc.ServiceResult;
import resto.utils.DateUtils;
import resto.utils.Exceptions;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Местный класс для выполнения обмена информацией
 */
abstract class AbstractDataReplicator implements ServerAbstractDataReplicator {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected final EntityManager em;

    /**
     * Source of the server instance, the current and chain nodes, the RMS department, the chain
     * connection settings, the replication state and new ReplicationEvent records.
     */
    private final AbstractReplicationDao replicationDao;

    /**
     * Holds the classes scheduled for forced replication. scheduledForcedImport reads them and
     * unschedules them once the forced import has committed.
     */
    private final ForcedReplicationClassesManager forcedReplicationClassesManager;

    @NotNull
    private final CompositeDataImporter importer;

    @NotNull
    private final CompositeDataExporter exporter;

    /**
     * Union of the adapter and processor change ids, adapters first, built once in the constructor
     * and never changed afterwards.
     */
    @NotNull
    private final ImmutableSet<String> currentModelChangeSet;

    @NotNull
    private final ImmutableSet<String> currentModelAdaptersChangeIds;

    @NotNull
    private final ImmutableSet<String> currentModelProcessorsChangeIds;

    /**
     * Processors of both the importer and the exporter, collected through an unordered set, so a
     * processor shared by both appears once.
     */
    @NotNull
    private final ImmutableSet<DataProcessor<?>> currentModelProcessors;

    @NotNull
    private final ImmutableSet<ModelChangeAdapter> currentModelAdapters;

    @NotNull
    private final ReplicationModelAdapter replicationModelAdapter;

    @NotNull
    private final RmsReplicationModelAdapter rmsReplicationModelAdapter;

    @NotNull
    private final EntitiesDatabaseSynchronizer dbSynchronizer;

    @NotNull
    private final RestoProperties restoProperties;

    /**
     * Shared between runs: scheduleForcedImportOfMissingEntriesIfNeeded adds to it after a
     * failure, executeExportEntitiesUpdate sends its referenced entities with every export
     * request, and a successful incoming or forced import clears it. Insertion order is kept and
     * duplicate references collapse.
     */
    @NotNull
    private final Set<MissingReference> missingReferences = new LinkedHashSet<>();

    /**
     * Конструктор
     */
    protected AbstractDataReplicator(EntityManager em,
                                     AbstractReplicationDao replicationDao,
                                     @NotNull CompositeDataImporter importer,
                                     @NotNull CompositeDataExporter exporter,
                                     ForcedReplicationClassesManager forcedReplicationClassesManager,
                                     @NotNull ReplicationModelAdapter replicationModelAdapter,
                                     @NotNull RmsReplicationModelAdapter rmsReplicationModelAdapter,
                                     @NotNull EntitiesDatabaseSynchronizer dbSynchronizer,
                                     @NotNull RestoProperties restoProperties) {
        this.em = em;
        this.replicationDao = replicationDao;
        this.importer = importer;
        this.exporter = exporter;
        this.forcedReplicationClassesManager = forcedReplicationClassesManager;
        this.replicationModelAdapter = replicationModelAdapter;
        this.rmsReplicationModelAdapter = rmsReplicationModelAdapter;

        // The adapters' change ids are copied into a LinkedHashSet, so their order is kept and
        // repeated ids appear once.
        Set<String> adaptersChangeIds = Sets.newLinkedHashSet();
        adaptersChangeIds.addAll(replicationModelAdapter.getCurrentModelChangeSet());
        this.currentModelAdaptersChangeIds = ImmutableSet.copyOf(adaptersChangeIds);

        Set<String> processorsChangeIds = Sets.newLinkedHashSet();
        // Importer processors are added before exporter processors, so an id declared by both
        // keeps its importer position.
        processorsChangeIds.addAll(getProcessorsChangeIds(importer.getProcessors()));
        processorsChangeIds.addAll(getProcessorsChangeIds(exporter.getProcessors()));
        this.currentModelProcessorsChangeIds = ImmutableSet.copyOf(processorsChangeIds);

        this.currentModelProcessors = ImmutableSet.copyOf(Stream.concat(importer.getProcessors().stream(), exporter.getProcessors().stream()).collect(
                Collectors.toSet()));
        this.currentModelAdapters = ImmutableSet.copyOf(replicationModelAdapter.getAdapters());

        // Built from the two sets above, so the combined set lists adapter ids first. For example,
        // adapters {a, b} and processors {b, c} give {a, b, c}.
        Set<String> allChangeIds = Sets.newLinkedHashSet();
        allChangeIds.addAll(adaptersChangeIds);
        allChangeIds.addAll(processorsChangeIds);
        this.currentModelChangeSet = ImmutableSet.copyOf(allChangeIds);

        this.dbSynchronizer = dbSynchronizer;
        this.restoProperties = restoProperties;
    }

    /**
     * Collects the non-null change ids of the given processors into an unordered set. Processors
     * without a change id add nothing, and an empty collection gives an empty set.
     */
    @NotNull
    private static Set<String> getProcessorsChangeIds(@NotNull Collection<DataProcessor<?>> processors) {
        Set<String> changeSet = Sets.newHashSet();

        for (DataProcessor<?> processor : processors) {
            if (processor.getChangeId() != null) {
                changeSet.add(processor.getChangeId());
            }
        }

        return changeSet;
    }

    @NotNull
    public ReplicationModelAdapter getReplicationModelAdapter() {
        return replicationModelAdapter;
    }

    @NotNull
    public RmsReplicationModelAdapter getRmsReplicationModelAdapter() {
        return rmsReplicationModelAdapter;
    }

    @NotNull
    public ImmutableSet<String> getCurrentModelChangeSet() {
        return currentModelChangeSet;
    }

    @NotNull
    public ImmutableSet<String> getCurrentModelAdaptersChangeIds() {
        return currentModelAdaptersChangeIds;
    }

    @NotNull
    public ImmutableSet<String> getCurrentModelProcessorsChangeIds() {
        return currentModelProcessorsChangeIds;
    }

    @NotNull
    public ImmutableSet<DataProcessor<?>> getCurrentModelProcessors() {
        return currentModelProcessors;
    }

    @NotNull
    public ImmutableSet<ModelChangeAdapter> getCurrentModelAdapters() {
        return currentModelAdapters;
    }

    @NotNull
    public CompositeDataImporter getImporter() {
        return importer;
    }

    @NotNull
    public CompositeDataExporter getExporter() {
        return exporter;
    }

    /**
     * Reads the running configuration from the service locator, not from the restoProperties
     * field, and throws IllegalStateException when replication is effectively disabled. replicate
     * calls it before anything else.
     */
    private static void checkReplicationEnabled() {
        if (!RestoServiceLocator.get(RestoProperties.class).isEffectivelyEnableReplication()) {
            throw Exceptions.illegalState("Replication is disabled in running server configuration.");
        }
    }

    /**
     * Получение данных с обменом
     */
    private ReplicationResult getReplicationFromServer(ReplicationExecutionSettings settings) {
        // The department check runs inside a transaction. A node with no RMS department is treated
        // as unregistered or as the chain itself, and the incoming run stops before any remote
        // call is made. Both nodes are deeply initialized so they can be used after the
        // transaction ends.
        final SourceTargetPair chainToCurrentNodePair = em.callTransacted(() -> {
            ServerInstance serverInstance = replicationDao.getServerInstance();
            DepartmentEntity department = serverInstance.getRmsDepartment();
            if (department == null) {
                throw Exceptions.illegalState("Node is not registered or is chain");
            }
            ServerNode chainNode = EntityUtil.deepEnsureInitialized(serverInstance.getChainNode());
            ServerNode currentNode = EntityUtil.deepEnsureInitialized(serverInstance.getCurrentNode());
            return new SourceTargetPair(chainNode, currentNode);
        });

        // The chain is source and the current node is target. The returned revisions are the point
        // from which the chain exports.
        final RevisionConfig revisionFrom = callGetLastRevisions(chainToCurrentNodePair, settings);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Getting update from remote server from " + revisionFrom.getMainRevisionFrom() + "; additional revisions: " +
                      revisionFrom.getAdditionalDepartmentsRevisions());
        }

        // время импорта (хотя частично это может быть экспорт)
        long importDurationNanos = 0;

        // Null whenever no timed step is running. The catch block uses this to add only the time
        // of the step that was interrupted.
        Long importStepStartNanos = null;
        try {
            // Forced import runs before the regular import, so classes scheduled for forced
            // replication arrive as full data first. Its time counts toward the reported import
            // duration.
            importDurationNanos += scheduledForcedImport(settings);

            ServerNode currentNode = chainToCurrentNodePair.getTarget();

            // Passing no custom config makes the chain export by the node's regular rules. Any
            // collected missing references are included in this request.
            ReplicationResult replicationResult = executeExportEntitiesUpdate(settings, currentNode, revisionFrom, null);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Received entities from remote server: " + replicationResult.getEntitiesCount());
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace("Received update from remote server: " + replicationResult);
            }

            // Оборачиваем импорт в транзакцию
            importStepStartNanos = System.nanoTime();
            // Reference resolution, the import, the saved event and the state update share one
            // transaction, so a failure in any of them rolls back all of them and leaves the
            // revisions where they were.
            ReplicationEvent replicationEvent = ReplicationHelper.callAndTryPreloadIfNeeded(replicationResult, () -> {
                return em.callTransacted(() -> {
                    EntityUtil.resolveReferences(replicationResult);
                    importer.importEntities(replicationResult);

                    ServerNode currentServerNode = replicationDao.getServerInstance().getCurrentNode();

                    ReplicationEvent event = replicationDao.createEvent(replicationResult);
                    event.setInitiator(currentServerNode);

                    event.save();
                    replicationDao.getOrCreateState().processResult(event, replicationResult);

                    return event;
                });
            });

            // The transactional block always returns the saved event, so a null here means it was
            // lost somewhere in the preload wrapper.
            Objects.requireNonNull(replicationEvent, "Replication success event lost");

            importDurationNanos += System.nanoTime() - importStepStartNanos;
            importStepStartNanos = null;

            // Cleared only after the import has committed. If the import fails, the references
            // collected earlier stay and are requested again on the next run.
            missingReferences.clear();

            // A second forced import picks up classes scheduled while the regular import was
            // running.
            importDurationNanos += scheduledForcedImport(settings);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Flushing imported data to database");
            }

            // The flush is timed as part of the import, so the duration reported to the chain
            // covers writing the data to the database as well.
            importStepStartNanos = System.nanoTime();
            RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class).flushNow();
            importDurationNanos += System.nanoTime() - importStepStartNanos;
            importStepStartNanos = null;

            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("Replication succeeded from %d to %d", replicationEvent.getRevisionFrom(), replicationEvent.getRevisionTo()));
            }

            // Сообщаем chain об успешном импорте
            reportImportSuccess(settings, importDurationNanos);

            return replicationResult;
        } catch (RuntimeException e) {
            // The duration sent with the error includes the partial time of the step that failed.
            // The exception is then rethrown unchanged to replicate.
            long importStepDurationNanos = importStepStartNanos == null ? 0 : System.nanoTime() - importStepStartNanos;

            importDurationNanos += importStepDurationNanos;
            reportImportError(settings, importDurationNanos, e);
            throw e;
        }
    }

    /**
     * Sends the RMS department, the duration in milliseconds and a shortened stack trace to the
     * chain. Any failure, including a network error, is only logged so it cannot hide the original
     * exception.
     */
    private void reportImportError(ReplicationExecutionSettings settings, long importDurationNanos, RuntimeException e) {
        try {
            // Math.toIntExact throws when the milliseconds exceed the int range, about 24.8 days.
            // The catch below absorbs that as well.
            getCaller(settings).call(ReplicationService.class, "reportRmsImportError",
                    replicationDao.getRmsDepartment(),
                    Math.toIntExact(importDurationNanos / DateUtils.NANOS_PER_MILLI),
                    RestoException.formatStacktraceCutOff(e));
        } catch (Throwable t) {
            LOG.error.format(t, "Unable to report about error to chain");
        }
    }

    /**
     * Sends the RMS department and the import duration in milliseconds to the chain. As with the
     * error report, any failure is only logged, so a failed report never undoes an import that has
     * already committed.
     */
    private void reportImportSuccess(ReplicationExecutionSettings settings, long importDurationNanos) {
        try {
            getCaller(settings).call(ReplicationService.class, "reportRmsImportSuccess", replicationDao.getRmsDepartment(),
                    Math.toIntExact(importDurationNanos / DateUtils.NANOS_PER_MILLI));
        } catch (Throwable t) {
            LOG.error.format(t, "Unable to report about success import to chain");
        }
    }

    /**
     * Builds a new caller for every remote call, with the retry count and interval from the
     * settings, using the server locale. It fails with a NullPointerException when no chain
     * connection settings are stored.
     */
    protected RemoteServiceCaller getCaller(ReplicationExecutionSettings settings) {
        RemoteServerSettings serverSettings = replicationDao.getChainConnectionSettings().getRemoteServerSettings();
        Objects.requireNonNull(serverSettings, "Cannot run replication: missing chain server connection settings");

        RemoteServiceCaller caller = RemoteServiceCaller.newInstanceWithRetry(serverSettings,
                settings.getMaxRetryAttempts(),
                settings.getRetryInterval());
        caller.useServerLocale();
        return caller;
    }

    /**
     * Загрузка данных и подготовка к отправке на центральный сервер
     */
    private ReplicationResult sendReplicationToServer(ReplicationExecutionSettings settings) {
        // The chain decides which classes this node may send. A missing config stops the outgoing
        // run with a displayable error before anything is loaded.
        ByValue<ReplicationConfig> exportConfigByValue = getCaller(settings)
                .call(ReplicationService.class, "getExportConfigForServerNode", replicationDao.getCurrentNode());
        if (exportConfigByValue == null) {
            throw DisplayableException.error(RestoServerErrors.Replication_outgoing_config_missed);
        }

        final ReplicationConfig exportConfig = em.callTransacted(() -> {
            ReplicationConfig config = exportConfigByValue.value();
            // The copy is taken before cleanupClasses and mergeSaveOrUpdate run on the received
            // config. The export below uses the copy, while the original is stored locally.
            ReplicationConfig configCopy = EntityUtil.deepClone(exportConfigByValue.value());
            config.cleanupClasses();
            config.mergeSaveOrUpdate();
            return configCopy;
        });

        // The direction is reversed compared with the incoming run: the current node is source and
        // the chain is target.
        final SourceTargetPair currentNodeToChainPair = em.callTransacted(() -> {
            ServerInstance serverInstance = replicationDao.getServerInstance();

            ServerNode currentNode = EntityUtil.deepEnsureInitialized(serverInstance.getCurrentNode());
            ServerNode chainNode = EntityUtil.deepEnsureInitialized(serverInstance.getChainNode());

            return new SourceTargetPair(currentNode, chainNode);
        });

        final RevisionConfig revisionFrom = callGetLastRevisions(currentNodeToChainPair, settings);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Loading data for outgoing replication from revision " + revisionFrom.getMainRevisionFrom());
        }

        ReplicationResult replicationResult = HibernateSession.execReadonly(() -> {
            // The upper bound is the highest exportable revision read inside the same read-only
            // session as the export, so the export and its revisionTo come from one view of the
            // database.
            int revisionTo = RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision();

            ReplicationResult result = ReplicationResult.createReplicationResultForCurrentModel(revisionFrom,
                    revisionTo,
                    exportConfig,
                    currentNodeToChainPair);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Loading data update from db from " + revisionFrom.getMainRevisionFrom());
            }

            EntitiesExport<CachedEntity> entitiesExport = exporter.getEntitiesExport(result);

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Serialization of loaded entities (%d)...", entitiesExport.size()));
            }

            result.setEntitiesExport(entitiesExport);

            return result;
        });

        if (LOG.isTraceEnabled()) {
            LOG.trace("Successfully loaded data for outgoing replication: " + replicationResult);
        }

        // отправляем на сервер
        getCaller(settings).call(ReplicationService.class, "importEntitiesUpdate", replicationResult,
                replicationDao.getCurrentNode().getInstallationId().format());

        // Загружаем и отправляем события
        loadAndSendEvents(settings, replicationResult);

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Replication succeeded from %d to %d", replicationResult.getRevisionFrom(), replicationResult.getRevisionTo()));
        }

        // The event and the state update are written only after both the entity push and the event
        // push have returned. A failure in either send leaves the outgoing revision unchanged, so
        // the same range is sent again on the next run.
        em.callTransacted(() -> {
            ReplicationEvent event = replicationDao.createEvent(replicationResult);
            event.save();
            replicationDao.getOrCreateState().processResult(event, replicationResult);
            return event;
        });
        return replicationResult;
    }

    /**
     * Загрузка и отправка событий репликации на центральный сервер
     */
    private void loadAndSendEvents(ReplicationExecutionSettings settings, ReplicationResult replicationResult) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Loading events from");
        }

        // loadEvents replaces the entities export on the same result object, so the second
        // importEntitiesUpdate call carries the events with the same revision range and config as
        // the data pushed just before.
        loadEvents(replicationResult);

        getCaller(settings).call(ReplicationService.class, "importEntitiesUpdate", replicationResult,
                replicationDao.getCurrentNode().getInstallationId().format());

        if (LOG.isDebugEnabled()) {
            LOG.debug("Events loaded end send to chain");
        }
    }

    /**
     * Runs read-only and returns the same ReplicationResult it was given. Its previous entities
     * export is overwritten by the events export.
     */
    private ReplicationResult loadEvents(ReplicationResult replicationResult) {
        return HibernateSession.execReadonly(() -> {
            // Получение выгрузки на основании результат репликации
            EntitiesExport<? extends CachedEntity> entitiesExport = exporter.getEventsExport(replicationResult);

            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Serialization of loaded events (%d)...", entitiesExport.size()));
            }

            // Результат репликации событий хранится в одном объекте с результатом репликации первичных данных
            replicationResult.setEntitiesExport(entitiesExport);

            return replicationResult;
        });
    }

    /**
     * Получает последние ревизии с удалённого сервера и сверяет их с локальными
     */
    @NotTransacted
    private RevisionConfig callGetLastRevisions(final SourceTargetPair sourceTargetPair, ReplicationExecutionSettings settings) {
        // The remote call runs outside any transaction. Only the comparison with the local
        // revisions is transacted.
        RevisionConfig remoteRevisionConfig = getCaller(settings).call(ReplicationService.class, "getLastRevisions", sourceTargetPair.getSource(),
                sourceTargetPair.getTarget());
        return em.callTransacted(() -> {
            // подгружаем узлы в текущем сеансе EM
            ServerNode emSource = em.getStrict(ServerNode.class, sourceTargetPair.getSource().getId());
            ServerNode emTarget = em.getStrict(ServerNode.class, sourceTargetPair.getTarget().getId());
            // здесь не просто отдаем то, что вернул сервер, а сверяем с локальными ревизиями
            RevisionConfig localRevisionConfig = ReplicationService.getLastRevisions(emSource, emTarget);
            // When the remote main revision is lower, the remote value wins and is also stored in
            // the local state. For example, remote 100 against local 120 stores 100 and returns
            // the remote config, additional departments included.
            if (remoteRevisionConfig.getMainRevisionFrom() < localRevisionConfig.getMainRevisionFrom()) {
                LOG.info.format(
                        "Remote main revision is less than local revision, using remote (remote server was rolled back?): %d < %d",
                        remoteRevisionConfig.getMainRevisionFrom(), localRevisionConfig.getMainRevisionFrom());
                replicationDao.getOrCreateState().setLastRevision(sourceTargetPair, remoteRevisionConfig.getMainRevisionFrom());
                return remoteRevisionConfig;
            }
            // When the local main revision is lower, it is only logged and the local config is
            // returned. For example, local 80 against remote 100 replicates from 80.
            if (localRevisionConfig.getMainRevisionFrom() < remoteRevisionConfig.getMainRevisionFrom()) {
                LOG.info.format(
                        "Local main revision is less than remote revision, using local (local server was rolled back?): %d < %d",
                        localRevisionConfig.getMainRevisionFrom(), remoteRevisionConfig.getMainRevisionFrom());
            }
            // Only departments the remote side knows are checked (none when it sends no map).
            // Departments present only locally keep their local values.
            for (Map.Entry<Guid, Integer> departmentRevisionEntry : Objects.requireNonNullElse(
                    remoteRevisionConfig.getAdditionalDepartmentsRevisions(), Collections.<Guid, Integer>emptyMap()).entrySet()) {
                Guid additionalDepartmentId = departmentRevisionEntry.getKey();
                Integer localDependentRevision = localRevisionConfig.getAdditionalDepartmentsRevisions().get(additionalDepartmentId);
                Integer remoteDependentRevision = departmentRevisionEntry.getValue();
                // A local value at or above the remote one is kept as it is. A lower local value
                // is logged and also kept: with remote 50 and local 40, the run uses 40.
                if (localDependentRevision != null && localDependentRevision >= remoteDependentRevision) {
                    // все в порядке
                    continue;
                }
                LOG.info(
                        String.format(
                                "Local dependent revision for department %s is less than remote corresponding revision, using local (local server was rolled back?): %d < %d",
                                additionalDepartmentId, localDependentRevision, remoteDependentRevision));
                // When the local side has no revision for a department, the remote value is
                // adopted. For example, a missing local entry and remote 50 give 50.
                if (localDependentRevision == null) {
                    localRevisionConfig.getAdditionalDepartmentsRevisions().put(additionalDepartmentId, remoteDependentRevision);
                }
            }
            return localRevisionConfig;
        });
    }

    /**
     * Runs incoming, then outgoing, in that fixed order, whatever the order of the set. Disabled
     * replication and an empty mode set throw, and an unregistered node returns an error status.
     * Every exception after that is caught and turned into a ReplicationResultWithException
     * instead of being thrown.
     */
    public BackRegistrationResult replicate(ReplicationExecutionSettings executionSettings, Set<ReplicationMode> modes) {
        checkReplicationEnabled();
        if (modes.isEmpty()) {
            throw Exceptions.illegalArgument("No replication mode specified");
        }

        boolean isServerRegistered = em.callTransacted(() -> replicationDao.getServerInstance().isRegistered());
        if (!isServerRegistered) {
            return new BackRegistrationResult(SlaveRegistrationStatus.ERROR_NODE_NOT_REGISTERED);
        }

        try {
            ReplicationResult outgoingReplicationResult = null;

            if (modes.contains(ReplicationMode.INCOMING)) {
                getReplicationFromServer(executionSettings);
            }

            if (modes.contains(ReplicationMode.OUTGOING)) {
                // Pending in-memory changes are flushed first when the property asks for it, so
                // the outgoing export can see them in the database.
                if (restoProperties.isFlushBeforeDataExport()) {
                    dbSynchronizer.flushNow();
                }
                outgoingReplicationResult = sendReplicationToServer(executionSettings);
            }

            // Repeat incoming replication once if the outgoing result asks for it
            if (modes.contains(ReplicationMode.INCOMING) && outgoingReplicationResult != null && outgoingReplicationResult.isRepeatReplication()) {
                LOG.info("Executing repeat incoming replication.");
                getReplicationFromServer(executionSettings);
            }

            // The success event is fired in its own transaction after all requested directions
            // have finished.
            em.runTransacted(() -> BackEvents.fireDataReplicationSucceeded(executionSettings.getName(), replicationDao.getRmsDepartment()));

            return new BackRegistrationResult();
        } catch (Exception e) {
            LOG.error.format(e, "While replicating '%s' with modes %s", executionSettings.getName(), modes);
            // Keeps the missing references from an IncorrectReferenceException found anywhere in
            // the cause chain, so the next run requests those entities from the chain.
            scheduleForcedImportOfMissingEntriesIfNeeded(e);

            em.runTransacted(() -> BackEvents.fireDataReplicationFailed(executionSettings.getName(), replicationDao.getRmsDepartment()));
            ServiceResult serviceResult = ServiceResult.wrapError(ServiceMethodCaller.CALL_METHOD, e);
            // Uses the first non-null of the stack trace and the error string, and falls back to a
            // fixed placeholder, so the result always carries some message.
            String errorMessage = CollectionsUtil.firstNotNullStrict(serviceResult.getStackTrace(), serviceResult.getErrorString(), "<missing error message>");
            ReplicationResultWithException resultWithException =
                    new ReplicationResultWithException(SlaveRegistrationStatus.ERROR, errorMessage);
            resultWithException.setCause(e);
            return resultWithException;
        }
    }

    /**
     * Returns the time spent importing in nanoseconds, or 0 when nothing is scheduled. The time
     * spent on the remote export is not counted. The forced classes are unscheduled only if the
     * import commits, so after a failure they are tried again on the next run.
     */
    protected long scheduledForcedImport(ReplicationExecutionSettings settings) {
        LOG.info("Starting forced import data from Chain");
        // The map returned here is changed below, since merged classes are removed from it, so the
        // manager has to return a mutable map.
        Map<Class<?>, ForcedReplicationClass> forcedClasses =
                em.callTransacted(forcedReplicationClassesManager::getForcedReplicationClasses);

        if (forcedClasses.isEmpty()) {
            LOG.info("No classes found for forced replication");
            return 0;
        }

        // The temporary incoming config uses a new id and covers only this node's RMS department.
        // It is never saved here, only sent to the chain as a custom config.
        ReplicationConfig config = new ReplicationConfig(
                Guid.next(),
                LocalizationUtil.getMessage(RestoServerErrors.Replication_service_import),
                ReplicationMode.INCOMING
        );
        ServerNode currentNode = replicationDao.getCurrentNode();

        config.setDepartments(Collections.singleton(replicationDao.getRmsDepartment()));
        config.refreshClasses();
        List<ClassDescription> classDescriptionList = Lists.newArrayList();

        ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);

        // Классы, которые реплицируются и в обычном режиме, добавляем с объединёнными настройками
        for (ClassDescription classDescription : config.getSupportedClasses()) {
            final Class<?> cls = classDescription.getReplicatedClass(classResolver);

            ForcedReplicationClass forcedReplicationClass = forcedClasses.get(cls);
            // A class present in both lists is merged: the flags are ORed and the regular excluded
            // fields are kept. For example, regular onlyNew false and forced onlyNew true give
            // onlyNew true.
            if (forcedClasses.keySet().contains(cls)) {
                // Описание класса заменяем на комбинацию принудительной и обычной настроек.
                ClassDescription description = new ClassDescription(classDescription.getReplicatedClassName(),
                        classDescription.isOnlyNew() || forcedReplicationClass.isOnlyNew(),
                        classDescription.isOnlyUpdate() || forcedReplicationClass.isOnlyUpdate(), true);
                description.setExcludedFieldNames(new ArrayList<>(classDescription.getExcludedFieldNames()));
                classDescriptionList.add(description);

                // Удаляем уже добавленные классы, оставшиеся будут добавлены ниже
                forcedClasses.remove(cls);
                LOG.info(String.format("Adding regularly replicating class for forced replication: %s", forcedReplicationClass));
            }
        }

        // добавляем в конфигурацию остальные классы, которые отсутствовали в стандартной таблице реплицируемых классов
        for (Map.Entry<Class<?>, ForcedReplicationClass> entry : forcedClasses.entrySet()) {
            ForcedReplicationClass forcedReplicationClass = entry.getValue();
            // Forced classes with no regular counterpart are added with their own flags and no
            // excluded fields.
            classDescriptionList.add(new ClassDescription(forcedReplicationClass.getClassName(),
                    forcedReplicationClass.isOnlyNew(), forcedReplicationClass.isOnlyUpdate(), true));
            LOG.info(String.format("Adding currently not replicating class for forced replication: %s", forcedReplicationClass));
        }

        // The config holds only the classes to force. Regular classes that are not forced are
        // dropped, so the export carries nothing but forced data.
        config.setClasses(classDescriptionList);

        // Получаем ревизии подразделений
        Map<Guid, Integer> originalDepartmentRevisionMap = replicationDao.getOrCreateState().
                getDepartmentRevisionMap(currentNode.getRmsDepartment().getId(), false);
        // The stored map is copied so the reset below never changes the state. A null map leaves
        // it empty.
        Map<Guid, Integer> resetDepartmentRevisionMap = new HashMap<>();
        if (originalDepartmentRevisionMap != null) {
            resetDepartmentRevisionMap.putAll(originalDepartmentRevisionMap);
        }
        // Сбрасываем ревизии всех подразделений, чтобы получить данные целиком
        for (Map.Entry<Guid, Integer> entry : resetDepartmentRevisionMap.entrySet()) {
            entry.setValue(-1);
        }
        // Main and department revisions of -1 request the complete data. For example, {A: 57, B:
        // 12} becomes {A: -1, B: -1}.
        RevisionConfig revisionConfig = new RevisionConfig(-1, resetDepartmentRevisionMap);

        // запрашиваем выгрузку с chain
        ReplicationResult result = executeExportEntitiesUpdate(settings, currentNode, revisionConfig, config);

        // This check reads forcedClasses after the merge loop, so it only sees forced classes that
        // are not in the regular configuration.
        if (forcedClasses.containsKey(TreeMenuChangeDocument.class)
            && !restoProperties.getForceLoadClasses().contains(PriceListItem.class)) {
            LOG.warn("Forced replication is enabled for TreeMenuChangeDocument-s, " +
                            "in order to import/process them correctly all PriceListItem-s must be loaded into memory.");
            LOG.warn("It's strongly recommended either to disable forced replication for TreeMenuChangeDocument " +
                     "or enable forced loading for PriceListItem by adding it to the 'force-load-classes' list.");
        }

        long importDurationNanos;
        // The finally block measures the time even when the import throws. The exception still
        // propagates, and the measured value is then discarded.
        long importStartNanos = System.nanoTime();
        try {
            ReplicationHelper.runAndTryPreloadIfNeeded(result, () -> em.runTransacted(() -> {
                EntityUtil.resolveReferences(result);
                importer.importEntities(result);

                // Удаляем все правила принудительной репликации независимо от того "хорошие" они или "плохие"
                forcedReplicationClassesManager.unscheduleForcedReplicationClasses(
                        Lists.transform(classDescriptionList, ClassDescription::getReplicatedClassName));

                // Очищаем список "отсутствующих" сущностей
                missingReferences.clear();

                ReplicationEvent event = replicationDao.createEvent(result);
                event.setInitiator(replicationDao.getServerInstance().getCurrentNode());
                event.save();

                BackEvents.fireDataReplicationSucceeded(LocalizationUtil.getMessage(RestoServerErrors.Replication_service_import),
                        replicationDao.getRmsDepartment());
            }));
        } finally {
            importDurationNanos = System.nanoTime() - importStartNanos;
        }
        return importDurationNanos;
    }

    /**
     * Загружает на клиент выгрузку данных с центрального сервера
     */
    private ReplicationResult executeExportEntitiesUpdate(
            ReplicationExecutionSettings settings, ServerNode serverNode,
            RevisionConfig revisionConfig, @Nullable ReplicationConfig replicationConfig
    ) {
        // Duplicate referenced entities across several missing references are sent once.
        Collection<CachedEntityInfo> missingEntities = missingReferences.stream()
                .map(MissingReference::getReferenced)
                .collect(Collectors.toSet());
        ReplicationRequest replicationExportRequest;

        // Создаём запрос на экспорт
        replicationExportRequest = ReplicationRequest
                .createExportRequest(serverNode, revisionConfig, missingEntities, serverNode.getInstallationId());

        // Если передано правило репликации, то при запросе на экспорт мы сообщаем серверу,
        // что требуется вернуть данные по этому правилу
        if (replicationConfig != null) {
            // With a custom config the chain exports by that config instead of the node's regular
            // rules. The forced import and the service import both depend on this.
            replicationExportRequest = replicationExportRequest.customConfig(replicationConfig);
        }

        // Отправляем запрос на центральный сервер
        ReplicationResult result =
                getCaller(settings).call(ReplicationService.class, "exportEntitiesUpdate",
                        replicationExportRequest
                );
        return result;
    }

    @NotNull
    public PushReplicationSnapshot requestSnapshot(int knownRevision) {
        // Only an edition that replicates RMS may ask for a snapshot. Every other edition fails
        // before any remote call.
        if (!EditionManager.INSTANCE.isReplicatingRms()) {
            throw RestoException.format("Only replicating RMS may request snapshot from Chain.");
        }

        ServerNode targetNode = ServerNode.getPushReplicationBrokerNode();

        // The request targets the push replication broker node. Main revision -1 with no
        // department map asks for a full snapshot, while knownRevision tells the chain what the
        // caller already holds.
        ReplicationRequest replicationExportRequest =
                ReplicationRequest.createRequestForPushReplication(targetNode,
                        new RevisionConfig(-1, null),
                        targetNode.getInstallationId(),
                        ReplicationType.SNAPSHOT
                );

        // The department comes from the service locator's ReplicationDao, not the replicationDao
        // field.
        DepartmentEntity department = RestoServiceLocator.get(ReplicationDao.class).getServerInstance().getRmsDepartment();

        PushReplicationSnapshot snapshot = getCaller(new ReplicationExecutionSettings("Snapshot request"))
                .call(ReplicationService.class, "publishEntitiesSnapshot", replicationExportRequest,
                        knownRevision, "current", department);
        return snapshot;
    }

    /**
     * Imports whatever the chain exports for the given config from revisionFrom. An event is saved
     * and success is fired, but the replication state is not advanced and missingReferences is not
     * cleared.
     */
    public ReplicationResult forcedServiceImport(ReplicationConfig config, int revisionFrom, ReplicationExecutionSettings settings) {
        AbstractReplicationDao dao = RestoServiceLocator.get(AbstractReplicationDao.class);
        ServerNode currentNode = dao.getServerInstance().getCurrentNode();
        // The department revision map is empty, so only the main revision limits the export.
        RevisionConfig revisionConfig = new RevisionConfig(revisionFrom, new HashMap<>());

        // запрашиваем выгрузку с chain
        ReplicationResult replicationResult = executeExportEntitiesUpdate(settings, currentNode, revisionConfig, config);

        // As in the regular import, resolution, the import, the saved event and the fired event
        // share one transaction.
        ReplicationHelper.runAndTryPreloadIfNeeded(replicationResult, () -> em.runTransacted(() -> {
            // resolve references
            EntityUtil.resolveReferences(replicationResult);

            // importer
            importer.importEntities(replicationResult);

            // Save event & fire events
            ServerInstance serverInstance = dao.getServerInstance();
            ReplicationEvent event = dao.createEvent(replicationResult);
            event.setInitiator(serverInstance.getCurrentNode());
            event.save();

            BackEvents.fireDataReplicationSucceeded(LocalizationUtil.getMessage(RestoServerErrors.Replication_service_import),
                    serverInstance.getRmsDepartment());
        }));
        return replicationResult;
    }

    public ReplicationResult forcedServiceExport(
            ReplicationConfig config, int revisionFrom, Date dateFrom, ReplicationExecutionSettings settings
    ) {

        ReplicationResult replicationResult = HibernateSession.execReadonly(() -> {
            ServerInstance serverInstance = replicationDao.getServerInstance();
            ServerNode currentNode = serverInstance.getCurrentNode();
            ServerNode chainNode = serverInstance.getChainNode();

            // The upper bound is the global revision, not the maximum exportable revision used by
            // the regular outgoing run.
            int revisionTo = RestoServiceLocator.get(RevisionDao.class).getGlobalRevision();

            ReplicationResult result = ReplicationResult.createReplicationResultForCurrentModel(
                    new RevisionConfig(revisionFrom, new HashMap<>()),
                    revisionTo,
                    config,
                    new SourceTargetPair(currentNode, chainNode)
            );
            // dateFrom is set on the result before the export is built, so the exporter can read
            // it.
            result.setDateFrom(dateFrom);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Loading data update from db from " + revisionFrom);
            }

            result.setEntitiesExport(exporter.getEntitiesExport(result));
            return result;
        });

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Successfully loaded data for outgoing replication: %s", replicationResult));
        }

        // отправляем на сервер
        getCaller(settings)
                .call(ReplicationService.class, "importEntitiesUpdate", replicationResult,
                        replicationResult.getSourceTargetPair().getSource().getInstallationId().format());

        if (LOG.isInfoEnabled()) {
            LOG.info(String.format("Replication succeeded from %d to %d", replicationResult.getRevisionFrom(), replicationResult.getRevisionTo()));
        }

        // No ReplicationEvent is saved and no state is updated here, so the regular outgoing run
        // is unaffected by a service export.
        BackEvents.fireDataReplicationSucceeded(LocalizationUtil.getMessage(RestoServerErrors.Replication_service_export),
                replicationDao.getRmsDepartment());
        return replicationResult;
    }

    /**
     * Does nothing unless an IncorrectReferenceException appears in the cause chain. The new
     * references are added only when the running total stays within the configured limit,
     * otherwise all of them are dropped and only a warning is logged.
     */
    public void scheduleForcedImportOfMissingEntriesIfNeeded(Throwable e) {
        IncorrectReferenceException referenceException = RestoException.getCauseOfType(e, IncorrectReferenceException.class);
        if (referenceException != null) {
            int size = referenceException.getMissingEntities().size();
            // The total counts the exception's missing entities plus the references already
            // queued. For example, 3 new and 8 queued with a limit of 10 gives 11, so none are
            // added.
            int total = size + missingReferences.size();
            int limit = restoProperties.getReplicationReferencedEntitiesLimit();
            if (total <= limit) {
                LOG.warn.format("Scheduling forced import of %d missing referenced entities, %d total. Limit is %d", size, total, limit);

                // The limit is checked against getMissingEntities, but getMissingReferences is
                // what gets added. Duplicates already in the set are not added twice.
                missingReferences.addAll(referenceException.getMissingReferences());
            } else {
                LOG.warn.format("NOT scheduling forced import of %d missing referenced entities, %d total: limit is %d", size, total, limit);
            }
        }
    }

    /**
     * Delegates to the importer.
     */
    @NotNull
    public Map<Guid, Integer> getCallCenterLastRevisionsByDepartment() {
        return importer.getCallCenterLastRevisionsByDepartment();
    }
}
