/*
 * Builds the set of entities to send in one replication run: live entities, referenced entities
 * and deleted-entity records for every class in the replication config, across every replication
 * context of a ReplicationResult. getEntitiesExport orders the classes, extractData picks per
 * class and context whether to read from the database, from an in-memory snapshot taken on a first
 * replication, only from deleted records, or not at all, and then runs the data processor chain
 * over the merged result. Classes that are only referenced get their descriptions added to the
 * shared ReplicationConfig. Ids the receiver reported missing are force-loaded when their class
 * allows export by id. getEventsExport exports UserEvents on their own path.
 */
package resto.replication.export;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.CachedEntityInfo;
import resto.RestoException;
import resto.RestoProperties;
import resto.chain.corporation.CorporatedEntity;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntitiesExport;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.db.deleted.DeletedEntityInfo;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.hibernate.Property;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.RestrictionUtils;
import resto.db.metadata.ClassResolver;
import resto.db.metadata.ClassesRegistry;
import resto.db.revisions.RevisionManager;
import resto.event.UserEvent;
import resto.replication.ClassDescription;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationContext;
import resto.replication.ReplicationResult;
import resto.replication.ReplicationService;
import resto.replication.ReplicationState;
import resto.replication.dao.ReplicationDao;
import resto.replication.processor.AbstractDepartmentableFilter;
import resto.replication.processor.DataProcessor;
import resto.replication.processor.DataProcessorUtil;
import resto.replication.processor.DataProcessorsChain;
import resto.replication.push.PushReplicationState;
import resto.utils.exceptions.EnumNotImplementedException;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

/**
 * Responsible for collecting data from database to be pushed to a target node,
 * applying all replication processors. Uses AddDepartmentParentDataExporter and
 * ClassDescriptionDataExporter.
 */
public class CompositeDataExporter {
    @NotNull
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Maximum number of entities printed one per line in the revision-range messages built by
     * logOutOfRangeRevisionFormatDetails; the counts and revision range always cover the whole
     * list.
     */
    private static final int SPAM_MAX_COUNT = 10;

    private final ClassesRegistry classesRegistry;
    private final ClassResolver classResolver;
    private final EntitiesDatabaseSynchronizer entitiesDatabaseSynchronizer;
    private final EntityManager em;
    private final HibernateConfiguration hibernateConfiguration;
    private final RestoProperties restoProperties;
    private final RevisionManager revisionManager;

    /**
     * Immutable copy of the processor list; a null argument becomes an empty list, so every
     * DataProcessorsChain built here gets a non-null list.
     */
    private final List<DataProcessor<?>> processors;
    /**
     * Processing classes of those processors that are AbstractDepartmentableFilter instances,
     * found once in the constructor; isReferenceReplicationAllowed uses them to decide which
     * classes may be force-exported by id.
     */
    @NotNull
    private final List<Class<?>> departmentableClasses;
    /**
     * Extra classes whose entities may be exported by id even without a departmentable filter; a
     * null argument becomes an empty list.
     */
    @NotNull
    private final List<Class<? extends CachedEntity>> replicationByReferenceAllowedClasses;

    public CompositeDataExporter(@NotNull ClassesRegistry classesRegistry,
                                 @NotNull ClassResolver classResolver,
                                 @NotNull EntitiesDatabaseSynchronizer entitiesDatabaseSynchronizer,
                                 @NotNull EntityManager entityManager,
                                 @NotNull HibernateConfiguration hibernateConfiguration,
                                 @NotNull RestoProperties restoProperties,
                                 @NotNull RevisionManager revisionManager,
                                 @Nullable List<DataProcessor<?>> processors,
                                 @Nullable List<Class<? extends CachedEntity>> replicationByReferenceAllowedClasses) {
        this.classesRegistry = classesRegistry;
        this.classResolver = classResolver;
        this.entitiesDatabaseSynchronizer = entitiesDatabaseSynchronizer;
        this.em = entityManager;
        this.hibernateConfiguration = hibernateConfiguration;
        this.restoProperties = restoProperties;
        this.revisionManager = revisionManager;
        this.processors = ImmutableList.copyOf(processors == null ? Collections.emptyList() : processors);
        // Only AbstractDepartmentableFilter processors count here, so adding or removing such a
        // filter changes which missing-entity requests parseMissingEntitiesIds accepts.
        final List<Class<?>> departmentFilterClasses = this.processors.stream().filter(p -> p instanceof AbstractDepartmentableFilter)
                .map(DataProcessor::getProcessingClass).collect(Collectors.toList());

        this.departmentableClasses = ImmutableList.copyOf(departmentFilterClasses);

        this.replicationByReferenceAllowedClasses = ImmutableList.copyOf(replicationByReferenceAllowedClasses == null ? Collections.emptyList() : replicationByReferenceAllowedClasses);
    }

    /**
     * Returns the immutable list built in the constructor, so callers cannot change the chain the
     * exporter applies.
     */
    public List<DataProcessor<?>> getProcessors() {
        return processors;
    }

    /**
     * Resolves every supported ClassDescription to a CachedEntity subclass; asSubclass throws
     * ClassCastException if a configured class is not a CachedEntity.
     */
    public EntitiesExport<CachedEntity> getEntitiesExport(final ReplicationResult replicationResult) {
        List<Class<? extends CachedEntity>> replicatedClasses = new ArrayList<>();
        for (ClassDescription description : replicationResult.getReplicationConfig().getSupportedClasses()) {
            Class<? extends CachedEntity> replicatedClass = description.getReplicatedClass(classResolver)
                    .asSubclass(CachedEntity.class);
            replicatedClasses.add(replicatedClass);
        }
        // Sorting by simple name gives a fixed starting order before getEntitiesExportInternal
        // reorders the list by foreign-key dependencies.
        replicatedClasses.sort(Comparator.comparing(Class::getSimpleName));

        boolean checkEntitiesExport = restoProperties.isReplicationValidateOptimizedEntitiesExport();
        EntitiesExport<CachedEntity> result;

        // In validation mode the whole export runs twice, first without and then with the
        // skip-non-updated optimization, and the two must match. Both runs apply the processors
        // and may add class descriptions to the same config, so this mode roughly doubles the
        // cost.
        if (checkEntitiesExport) {
            result = validateCompatibility(
                    getEntitiesExportInternal(replicationResult, replicatedClasses, false),
                    getEntitiesExportInternal(replicationResult, replicatedClasses, true)
            );
        } else {
            // Without validation, the property alone chooses between the optimized path, which
            // skips classes with no newer revisions, and a full export.
            boolean skipLoadNonUpdatedEntities = restoProperties.isReplicationSkipLoadNonUpdatedEntities();
            result = getEntitiesExportInternal(replicationResult, replicatedClasses, skipLoadNonUpdatedEntities);

        }
        return result;
    }

    /**
     * Runs one export pass: orders the classes in place by foreign keys, extracts the data, adds
     * config descriptions for classes that appear only as references, then filters and processes
     * the result through the processor chain. The list passed in is reordered by this call.
     */
    private EntitiesExport<CachedEntity> getEntitiesExportInternal(
            ReplicationResult replicationResult,
            List<Class<? extends CachedEntity>> replicatedClasses,
            boolean skipLoadNonUpdatedEntities
    ) {
        final ReplicationConfig config = replicationResult.getReplicationConfig(); // get replication configuration
        // Sorts the caller's list in place, so the export order, and the insertion order of the
        // LinkedHashMaps in extractData, follows foreign-key dependencies.
        hibernateConfiguration.getForeignKeysHelper().sortPersistedClasses(replicatedClasses, false);       // Sort replicated classes by foreign key dependencies

        EntitiesExport<CachedEntity> entitiesExport = extractData(replicationResult, replicatedClasses, skipLoadNonUpdatedEntities);

        // An empty push export is logged only at trace level; every other count is logged at
        // debug.
        if (entitiesExport.size() == 0 && replicationResult.isPushReplication()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace.format("Entities selected from database and EM: 0");
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug.format("Entities selected from database and EM: %s", entitiesExport.size());
            }
        }

        EntityUtil.logEntitiesCount(LOG, Level.DEBUG, "Entities selected", entitiesExport.getExistingEntities().values());
        if (!entitiesExport.getMissingReferencedEntities().isEmpty()) {
            EntityUtil.logEntitiesCount(LOG, Level.WARN, "Referenced entities selected", entitiesExport.getMissingReferencedEntities().values());
        }

        // Add descriptions of referenced classes missing from the replication config
        Collection<Class<? extends CachedEntity>> missingReferencesClasses = new HashSet<>();
        // Collects the distinct concrete classes of referenced entities; a HashSet is used, so
        // each class is handled once however many of its entities were referenced.
        for (CachedEntity entity : entitiesExport.getMissingReferencedEntities().values()) {
            missingReferencesClasses.add(entity.getClass());
        }

        // A default config for the same replication mode supplies the description of each class
        // that was referenced but not replicated. If it has none, map yields an empty Optional and
        // the fallback description built from the canonical name is used. orElse builds that
        // fallback every time, even when it is not used.
        final ReplicationConfig defaultConfig = ReplicationService.buildDefaultConfig(config.getReplicationMode());
        missingReferencesClasses.stream()
                .filter(missingReferenceClass -> !replicatedClasses.contains(missingReferenceClass))
                .forEach(missingClass -> {
                            LOG.warn.format("Adding description of class %s to current replication config", missingClass.getCanonicalName());
                            ClassDescription cd = Optional.of(defaultConfig)
                                    .map(replicationConfig -> replicationConfig.tryGetDescriptionForClass(missingClass))
                                    .orElse(new ClassDescription(missingClass.getCanonicalName(), true, false, true));
                            // Changes the ReplicationConfig held by replicationResult, so later
                            // reads of the config in this run and in later runs that share it see
                            // the added classes.
                            config.addClassDescription(cd);
                        }
                );

        // The chain is built from the whole ReplicationResult here, while extractData builds one
        // per context only to get select criteria.
        final DataProcessorsChain dataProcessorsChain = new DataProcessorsChain(this.processors, replicationResult);
        // Processors run only on a non-empty export; an empty export is returned as is.
        if (entitiesExport.size() > 0) {
            DataProcessorUtil.filterAndProcessData(entitiesExport, dataProcessorsChain, LOG);
        }

        return entitiesExport;
    }

    /**
     * Gets list of entities and referenced entities to be replicated using proper data exporter.
     *
     * @param replicationResult               the ContextReplicationResult
     * @param replicatedClassesRequested      Entity classes to export
     * @param skipLoadNonUpdatedEntities      - skip classes without entities with revision greater than the context's revisionFrom
     * @return altered result from database that contains both entities to be replicated and referenced entities
     */
    private EntitiesExport<CachedEntity> extractData(
            ReplicationResult replicationResult, List<Class<? extends CachedEntity>> replicatedClassesRequested, boolean skipLoadNonUpdatedEntities
    ) {
        // LinkedHashMaps keyed by Guid merge the results of all contexts and classes: a repeated
        // id keeps its first position and takes the later entity.
        Map<Guid, CachedEntity> existingEntities = new LinkedHashMap<>();
        Map<Guid, CachedEntity> referencedEntities = new LinkedHashMap<>();
        Set<DeletedEntityInfo> deletedEntities = new LinkedHashSet<>();

        // Force-load ids grouped by class. Entries are removed as their classes are exported
        // below, and whatever remains is exported by id alone at the end of each context.
        Map<Class<? extends CachedEntity>, Set<Guid>> missingEntityIds = parseMissingEntitiesIds(replicationResult.getMissingEntitiesInfo());

        // Departments used to narrow the revision lookups. Push replication uses an empty set. A
        // pull whose target is a chain node uses the source's RMS department. Otherwise it uses
        // the result's filtering departments, or an empty set when those are null.
        Set<Guid> targetDepartment;
        if (replicationResult.isPushReplication()) {
            targetDepartment = Sets.newHashSet();
        } else {
            if (replicationResult.getSourceTargetPair().getTarget().isChainNode()) {
                targetDepartment = Collections.singleton(replicationResult.getSourceTargetPair().getSource().getRmsDepartment().getId());
            } else {
                targetDepartment = replicationResult.getTargetDepartmentsForFiltering() == null
                        ? Sets.newHashSet()
                        : replicationResult.getTargetDepartmentsForFiltering();
            }
        }

        // Deep copies of all entities of each snapshot class, taken inside one transaction; only
        // filled on a first replication.
        Map<Class<? extends PersistedEntity>, Set<PersistedEntity>> entitiesSnapshot = new HashMap<>();
        Set<Class<? extends PersistedEntity>> needSelectClassesFromSnapshot = Sets.newLinkedHashSet();

        // A first replication, and so the in-memory snapshot, is possible only while the
        // initial-export-from-memory property is on; with it off the flag stays false for every
        // replication type.
        boolean isFirstReplication = false;
        if (restoProperties.isReplicationInitialExportFromMemoryEnabled()) {
            // Each push type has its own test for a first run. CLASSIC is first when the last
            // revision stored for this source-target pair is negative, DELTA when the last push
            // delta revision is negative, and SNAPSHOT always is. Any other type throws
            // EnumNotImplementedException.
            switch (replicationResult.getPushReplicationType()) {
                case CLASSIC: {
                    ReplicationState replicationState = RestoServiceLocator.get(ReplicationDao.class).getOrCreateState();
                    isFirstReplication = replicationState.getLastRevision(replicationResult.getSourceTargetPair()) < 0;
                    break;
                }
                case DELTA: {
                    PushReplicationState pushReplicationState = RestoServiceLocator.get(ReplicationDao.class).getOrCreatePushReplicationState();
                    isFirstReplication = pushReplicationState.getLastPushDeltaRevision() < 0;
                    break;
                }
                case SNAPSHOT:
                    isFirstReplication = true;
                    break;
                default:
                    throw new EnumNotImplementedException(replicationResult.getPushReplicationType());
            }
        }

        // The optimized path and the snapshot path work per concrete class, so the requested
        // classes are expanded to non-abstract subclasses through classesRegistry. The plain path
        // keeps the list as requested.
        final List<Class<? extends CachedEntity>> replicatedClasses =
                (skipLoadNonUpdatedEntities || isFirstReplication) ?
                        getSubclasses(replicatedClassesRequested) :
                        replicatedClassesRequested;

        // Revision bounds per class: the optimized path queries all classes, a first replication
        // queries only PersistedEntity classes, and otherwise an empty selection is used because
        // no later step reads it.
        final RevisionSelector revisionSelector = new RevisionSelector(hibernateConfiguration);
        final SelectedRevision selectedRevisions;
        if (skipLoadNonUpdatedEntities) {
            selectedRevisions = revisionSelector.getSelectedRevisions(replicatedClasses, targetDepartment);
        } else if (isFirstReplication) {
            selectedRevisions = revisionSelector.getSelectedRevisions(
                    replicatedClasses.stream().filter(PersistedEntity.class::isAssignableFrom).collect(Collectors.toList()),
                    targetDepartment
            );
        } else {
            selectedRevisions = SelectedRevision.createEmpty();
        }

        // A PersistedEntity class goes into the snapshot unless its minimum revision is negative.
        // For example, min 0 or null puts it in the snapshot, while min -1 keeps it in the
        // database path. This is the per-class opt-out named in the warning below.
        if (isFirstReplication) {
            // Put into set all classes, for which we need to create a snapshot
            for (Class<? extends CachedEntity> replicatedClass : replicatedClasses) {
                Integer minRevision = selectedRevisions.getMinRevision(replicatedClass);
                if (PersistedEntity.class.isAssignableFrom(replicatedClass) &&
                        (minRevision == null || minRevision > -1)) {
                    needSelectClassesFromSnapshot.add(replicatedClass.asSubclass(PersistedEntity.class));
                }
            }

            long start = System.nanoTime();
            // Every snapshot class is read through the EntityManager in one transaction, and each
            // entity is stored as a deep clone, so the snapshot holds copies rather than the
            // managed instances.
            em.runTransacted(() -> needSelectClassesFromSnapshot.forEach(
                    (Class<? extends PersistedEntity> cls) -> {
                        em.getAll(cls).forEach(
                                (PersistedEntity entity) -> {
                                    entitiesSnapshot.computeIfAbsent(cls, k -> new HashSet<>())
                                            .add(XMLConverter.INSTANCE.deepClone(entity, false));
                                });
                    }));

            if (LOG.isTraceEnabled()) {
                long end = System.nanoTime();
                LOG.trace(String.format("Time spent creating a snapshot: %sms.",
                        Duration.ofNanos(end - start).toMillis()));
            }
            // The synchronizer is flushed after the snapshot is built, so this happens before any
            // of the database selects below.
            entitiesDatabaseSynchronizer.flushNow();
        }

        /*  The first loop below fills the sets of classes to be selected for each context, the second one selects
        the data and creates EntitiesExport object for each context.
        Classes taken from the snapshot are not selected from DB there.
         */
        Map<ReplicationContext, Set<Class<? extends CachedEntity>>> needSelectClassesFromDB = Maps.newHashMap();
        Map<ReplicationContext, Set<Class<? extends CachedEntity>>> onlyDeletedEntitySelect = Maps.newHashMap();

        // Sorts every class into one of three groups for each context: read from DB, read only
        // deleted records, or skip. When neither the optimization nor a first replication applies,
        // the maps stay empty and the export loop below reads every class in full.
        if (skipLoadNonUpdatedEntities || isFirstReplication) {
            // Put into set all classes, for which we need to perform selection from db
            for (ReplicationContext replicationContext : replicationResult.getAllContexts()) {
                for (Class<? extends CachedEntity> replicatedClass : replicatedClasses) {
                    Collection<Guid> forceLoadIds = missingEntityIds.get(replicatedClass);

                    Integer maxRevision = selectedRevisions.getMaxRevision(replicatedClass);
                    Integer maxDeletedRevision = selectedRevisions.getDeletedEntityRevision(replicatedClass);

                    // Snapshot classes need nothing here. Otherwise a class is read from DB when
                    // it has forced ids, has no known max revision, or changed after revisionFrom,
                    // and only its deleted records are read when just a deletion is newer. Example
                    // with revisionFrom 100: max 120 means DB; max 90 with deleted 105 means
                    // deleted-only; max 90 with deleted 95 means skip.
                    if (isFirstReplication && needSelectClassesFromSnapshot.contains(replicatedClass)) {
                        // nothing to perform
                    } else if (forceLoadIds != null && !forceLoadIds.isEmpty() ||
                            maxRevision == null ||
                            maxRevision > replicationContext.getRevisionFrom()) {
                        needSelectClassesFromDB
                                .computeIfAbsent(replicationContext, k -> new LinkedHashSet<>())
                                .add(replicatedClass);
                    } else if (maxDeletedRevision != null && maxDeletedRevision > replicationContext.getRevisionFrom()) {
                        onlyDeletedEntitySelect
                                .computeIfAbsent(replicationContext, k -> new LinkedHashSet<>())
                                .add(replicatedClass);
                    }
                }
                // The summary goes to trace for push and to debug for pull, in line with the other
                // count logs.
                if ((replicationResult.isPushReplication() && LOG.isTraceEnabled()) ||
                        (!replicationResult.isPushReplication() && LOG.isDebugEnabled())) {
                    int needSelectCountFromSnapshot = needSelectClassesFromSnapshot.size();
                    int needSelectCountFromDB = needSelectClassesFromDB.get(replicationContext) == null ? 0 : needSelectClassesFromDB.get(replicationContext).size();
                    // Classes neither read from DB nor taken from the snapshot are counted as
                    // skipped. For example, 50 classes with 10 from DB and 5 from the snapshot
                    // gives 35. Deleted-only classes are counted inside that skipped number.
                    int skippingCount = replicatedClasses.size() - needSelectCountFromDB - needSelectCountFromSnapshot;
                    int onlyDeleteCount = onlyDeletedEntitySelect.get(replicationContext) == null ? 0 : onlyDeletedEntitySelect.get(replicationContext).size();

                    RestoLoggerForLevel logger = replicationResult.isPushReplication() ? LOG.trace : LOG.debug;
                    logger.format("Selecting entities from database of %s classes and from memory of %s classes, skipping %s classes from %s total, %s classes from skipped will be selected only from DeletedEntities.",
                            needSelectCountFromDB, needSelectCountFromSnapshot, skippingCount, replicatedClasses.size(), onlyDeleteCount);
                }

                // This warning is written once per context whenever the snapshot path is active,
                // even if no class ended up in the snapshot.
                if (isFirstReplication) {
                    LOG.warn("Some data has been exported from memory instead of database. To disable this set property " +
                            "replication-initial-export-from-memory-enabled to false or mark any object of specific " +
                            "class with negative revision");
                }
            }

        }

        // One conversion context is shared by every class and context of this export.
        UpdatableConversionContext context = UpdatableConversionContext.newInstance(em); // One conversion context for all exports

        for (ReplicationContext replicationContext : replicationResult.getAllContexts()) {
            // When a context has a set of DB classes, that set from the map itself is used and the
            // snapshot classes are added to it; otherwise a new set is built.
            Set<Class<? extends CachedEntity>> needSelectClassesSet = needSelectClassesFromDB.get(replicationContext) == null ? Sets.newHashSet() : needSelectClassesFromDB.get(replicationContext);
            needSelectClassesSet.addAll(needSelectClassesFromSnapshot); // classes from snapshot must not be skipped either
            // Sets.difference is a live view, so a class that is in both the DB set and the
            // deleted-only set is treated as a full DB read.
            Set<Class<? extends CachedEntity>> onlyDeletedSelectClasses = onlyDeletedEntitySelect.get(replicationContext) == null ? Sets.newHashSet() : Sets.difference(onlyDeletedEntitySelect.get(replicationContext), needSelectClassesSet);

            for (Class<? extends CachedEntity> replicatedClass : replicatedClasses) {
                // Skipping happens only on the optimized path. On a first replication without the
                // optimization, classes outside both sets are still exported in full by the
                // default branch below.
                if (skipLoadNonUpdatedEntities &&
                        !needSelectClassesSet.contains(replicatedClass) &&
                        !onlyDeletedSelectClasses.contains(replicatedClass)) {
                    logClass(replicatedClass, replicationContext, 0, 0, 0, false);
                    continue;
                }

                // remove both fetches and consumes the forced ids, so only the first context that
                // exports a class gets them, and the trailing loop does not load them a second
                // time.
                Collection<Guid> forceLoadIds = missingEntityIds.remove(replicatedClass);

                long exportStart = System.nanoTime();
                // A per-context chain gives the select criterion for the class; a null criterion
                // means the class is not filtered.
                DataProcessorsChain processorsChain = new DataProcessorsChain(processors, replicationContext);
                Criterion exporterCriterion = processorsChain.getCriterion(replicatedClass);
                EntitiesExport<? extends CachedEntity> data = null;

                // A snapshot class with no criterion takes its live entities from the snapshot.
                // The onlyDeleted export from the database then supplies just its deleted records,
                // and the referenced entities are left empty.
                if (needSelectClassesFromSnapshot.contains(replicatedClass)) {
                    if (exporterCriterion == null) {    // Can not use criteria with snapshot
                        Map<Guid, PersistedEntity> snapshotExistingEntities = new HashMap<>();
                        if (entitiesSnapshot.get(replicatedClass) != null) {
                            entitiesSnapshot.get(replicatedClass).forEach(entity -> snapshotExistingEntities.put(entity.getId(), entity));
                        }
                        data = exportDataFromDB(replicatedClass, true, exporterCriterion, forceLoadIds, replicationContext, context);
                        data = new EntitiesExport<>(snapshotExistingEntities, Maps.newHashMap(), data.getDeletedEntities());
                    } else {
                        // A criterion cannot be evaluated against the snapshot, so the class is
                        // dropped from the snapshot set and read from DB here and in every later
                        // context, and its log line reports the DB as source.
                        needSelectClassesFromSnapshot.remove(replicatedClass);
                        for (ReplicationContext otherContext : replicationResult.getAllContexts()) {
                            needSelectClassesFromDB.computeIfAbsent(otherContext, k -> new LinkedHashSet<>()).add(replicatedClass);
                        }
                        if (LOG.isTraceEnabled()) { LOG.trace(String.format("There is a select criterion defined for class: %s", replicatedClass.getSimpleName())); }
                    }
                }
                // Default path: a full DB export, or a deleted-only export when the class is in
                // the deleted-only set for this context.
                if (data == null) {
                    data = exportDataFromDB(replicatedClass, onlyDeletedSelectClasses.contains(replicatedClass), exporterCriterion, forceLoadIds, replicationContext, context);
                }

                if (LOG.isTraceEnabled()) {
                    long exportEnd = System.nanoTime();
                    LOG.trace(String.format("Select data time for %s: %sms", replicatedClass.getSimpleName(), Duration.ofNanos(exportEnd - exportStart).toMillis()));
                }

                existingEntities.putAll(data.getExistingEntities());
                referencedEntities.putAll(data.getMissingReferencedEntities());

                // Checked per class and per context, so a revision that went backwards aborts the
                // whole export with a RestoException partway through.
                logOutOfRangeRevision(data.getExistingEntities().values(), replicationContext);
                logOutOfRangeRevision(data.getMissingReferencedEntities().values(), replicationContext);

                deletedEntities.addAll(data.getDeletedEntities());
                logClass(replicatedClass, replicationContext, data, needSelectClassesFromSnapshot.contains(replicatedClass));
            }
            // Forced ids of classes not exported above are loaded with a criterion that matches
            // nothing, so apart from the forced ids no rows are selected. These entries are not
            // removed, so every context loads them again; the id-keyed maps then merge the
            // duplicates.
            for (Map.Entry<Class<? extends CachedEntity>, Set<Guid>> entry : missingEntityIds.entrySet()) {
                EntitiesExport<? extends CachedEntity> data = exportDataFromDB(entry.getKey(), false, RestrictionUtils.FALSE_CRITERION, entry.getValue(), replicationContext, context);
                existingEntities.putAll(data.getExistingEntities());
                referencedEntities.putAll(data.getMissingReferencedEntities());
                logOutOfRangeRevision(data.getExistingEntities().values(), replicationContext);
                logOutOfRangeRevision(data.getMissingReferencedEntities().values(), replicationContext);
                deletedEntities.addAll(data.getDeletedEntities());

                logClass(entry.getKey(), replicationContext, data, false);
            }
        }

        // Builds the merged export from the collected values; the deleted set keeps insertion
        // order and drops duplicates.
        return new EntitiesExport<>(existingEntities.values(), referencedEntities.values(), deletedEntities);
    }

    /**
     * Compares the non-optimized and the optimized exports by live ids, referenced ids and deleted
     * records, in that order, and throws on the first group that differs. The message lists up to
     * 100 differing entities. When all three groups match, the optimized export is returned.
     */
    private EntitiesExport<CachedEntity> validateCompatibility(EntitiesExport<CachedEntity> oldExport, EntitiesExport<CachedEntity> newExport) {
        Set<Guid> oldExistedKeys = oldExport.getExistingEntities().keySet();
        Set<Guid> newExistedKeys = newExport.getExistingEntities().keySet();
        // Only the key sets are compared, so entities with the same id but different content count
        // as matching.
        if (!oldExistedKeys.equals(newExistedKeys)) {
            List<? extends CachedEntity> missingInNewKeys = oldExistedKeys.stream()
                    .filter(key -> !newExistedKeys.contains(key))
                    .map(key -> oldExport.getExistingEntities().get(key))
                    .collect(Collectors.toList());
            List<? extends CachedEntity> missingInOldKeys = newExistedKeys.stream()
                    .filter(key -> !oldExistedKeys.contains(key))
                    .map(key -> newExport.getExistingEntities().get(key))
                    .collect(Collectors.toList());

            throw RestoException.format("Existing entities of optimized and non optimized export are different: " +
                            "missing %s, additional %s. Some of entities:%n%s",
                    EntityUtil.formatEntitiesCounts(missingInNewKeys),
                    EntityUtil.formatEntitiesCounts(missingInOldKeys),
                    EntityUtil.formatDiffEntities(missingInNewKeys, missingInOldKeys, 100)
            );
        }

        Set<Guid> oldMissingReferencedKeys = oldExport.getMissingReferencedEntities().keySet();
        Set<Guid> newMissingReferencedKeys = newExport.getMissingReferencedEntities().keySet();
        if (!oldMissingReferencedKeys.equals(newMissingReferencedKeys)) {
            List<? extends CachedEntity> missingInNewKeys = oldMissingReferencedKeys.stream()
                    .filter(key -> !newMissingReferencedKeys.contains(key))
                    .map(key -> oldExport.getMissingReferencedEntities().get(key))
                    .collect(Collectors.toList());
            List<? extends CachedEntity> missingInOldKeys = newMissingReferencedKeys.stream()
                    .filter(key -> !oldMissingReferencedKeys.contains(key))
                    .map(key -> newExport.getMissingReferencedEntities().get(key))
                    .collect(Collectors.toList());

            throw RestoException.format("Missing referenced entities of optimized and non optimized export are different: " +
                            "missing %s, additional %s. Some of entities:%n%s",
                    EntityUtil.formatEntitiesCounts(missingInNewKeys),
                    EntityUtil.formatEntitiesCounts(missingInOldKeys),
                    EntityUtil.formatDiffEntities(missingInNewKeys, missingInOldKeys, 100)
            );
        }

        Set<DeletedEntityInfo> oldDeletedEntities = oldExport.getDeletedEntities();
        Set<DeletedEntityInfo> newDeletedEntities = newExport.getDeletedEntities();
        // Deleted records are compared by DeletedEntityInfo equality. For the message, each record
        // is turned into a placeholder entity built from its type and id.
        if (!oldDeletedEntities.equals(newDeletedEntities)) {
            List<? extends CachedEntity> missingInNewKeys = oldDeletedEntities.stream()
                    .filter(key -> !newDeletedEntities.contains(key))
                    .map(key -> Entity.create(key.getEntityType(), key.getDeletedEntityId()))
                    .collect(Collectors.toList());
            List<? extends CachedEntity> missingInOldKeys = newDeletedEntities.stream()
                    .filter(key -> !oldDeletedEntities.contains(key))
                    .map(key -> Entity.create(key.getEntityType(), key.getDeletedEntityId()))
                    .collect(Collectors.toList());

            throw RestoException.format("Deleted entities of optimized and non optimized export are different: " +
                            "missing %s, additional %s. Some of entities:%n%s",
                    EntityUtil.formatEntitiesCounts(missingInNewKeys),
                    EntityUtil.formatEntitiesCounts(missingInOldKeys),
                    EntityUtil.formatDiffEntities(missingInNewKeys, missingInOldKeys, 100)
            );
        }
        return newExport;
    }


    @NotNull
    private List<Class<? extends CachedEntity>> getSubclasses(@NotNull List<Class<? extends CachedEntity>> replicatedClasses) {
        // Each requested class is expanded through classesRegistry, duplicates shared between
        // hierarchies are dropped, and abstract classes are removed because they have no rows of
        // their own.
        return replicatedClasses.stream().map(classesRegistry::getSubClasses)
                .flatMap(Collection::stream).distinct()
                .filter(cls -> !Modifier.isAbstract(cls.getModifiers()))
                .collect(Collectors.toList());
    }

    @NotNull
    public Map<Class<? extends CachedEntity>, Set<Guid>> parseMissingEntitiesIds(@Nullable Collection<CachedEntityInfo> missingEntities) {
        Map<Class<? extends CachedEntity>, Set<Guid>> missingEntityIds = new LinkedHashMap<>();
        if (missingEntities == null) {
            return missingEntityIds;
        }

        final int limit = restoProperties.getReplicationReferencedEntitiesLimit();
        // The limit is all or nothing: with a limit of 1000, a request for 1200 ids is ignored
        // entirely rather than cut down to 1000.
        if (missingEntities.size() > limit) {
            LOG.info.format("Ignoring request to force export of %d referenced entities by their ids: configured limit %d exceeded", missingEntities.size(), limit);
            return missingEntityIds;
        }

        for (CachedEntityInfo info : missingEntities) {
            // The lookup is non-strict, so a class name missing in this release gives null and is
            // only warned about.
            Class<?> clazz = classResolver.forNameNonStrict(info.getClassName());
            if (clazz == null) {
                LOG.warn.format("There is no class %s in current release. Entity will be not exported: %s", info.getClassName(), info);
            } else if (!CachedEntity.class.isAssignableFrom(clazz)) {
                LOG.warn.format("Class %s is not replicatable. Entity will be not exported: %s", info.getClassName(), info);
            } else if (isReferenceReplicationAllowed(clazz)) {
                // Duplicate ids for the same class fold into one entry, and the first-seen order
                // is kept.
                missingEntityIds.computeIfAbsent(clazz.asSubclass(CachedEntity.class), name -> new LinkedHashSet<>())
                        .add(info.getEntityId());
            } else {
                LOG.warn.format("Class %s is neither Departmentable nor white-listed for replication by ID. Entity will be not exported: %s", info.getClassName(), info);
            }
        }
        return missingEntityIds;
    }

    /**
     * Entities may be exported by ID only if their class is handled by a departmentable filter
     * or is white-listed for replication by reference.
     */
    private boolean isReferenceReplicationAllowed(Class<?> clazz) {
        // isAssignableFrom means subclasses of a departmentable or white-listed class also
        // qualify.
        return departmentableClasses.stream().anyMatch(dc -> dc.isAssignableFrom(clazz))
                || replicationByReferenceAllowedClasses.stream().anyMatch(rc -> rc.isAssignableFrom(clazz));
    }


    private void logOutOfRangeRevision(Collection<? extends CachedEntity> entities, ReplicationContext replicationContext) {
        // Checks each exported entity's revision against two bounds. If the highest uncommitted
        // revision is below the context's revisionTo, the revisions went backwards and the export
        // stops with a RestoException.
        final long revisionMaxUncommitted = revisionManager.getMaxUncommittedRevision();
        final long revisionToWhenExportStarted = replicationContext.getRevisionTo();

        if (revisionMaxUncommitted < revisionToWhenExportStarted) {
            throw RestoException.format("Revision went backwards? Current 'last uncommitted' revision is less than export start: %d < %d", revisionMaxUncommitted, revisionToWhenExportStarted);
        } else {
            final List<CachedEntity> afterLastFlush = new ArrayList<>();
            final List<CachedEntity> afterExportStart = new ArrayList<>();
            for (CachedEntity entity : entities) {
                // With max uncommitted 500 and revisionTo 480: revision 510 is beyond the last
                // flush and warned about, revision 490 came after the export started and is logged
                // at debug, and revision 470 is in range and not logged.
                if (entity.getRevision() > revisionMaxUncommitted) {
                    afterLastFlush.add(entity);
                } else if (entity.getRevision() > revisionToWhenExportStarted) {
                    afterExportStart.add(entity);
                }
            }

            if (!afterLastFlush.isEmpty()) {
                LOG.warn.format("Some exported entities have revision greater than current database revision. " +
                        "It may indicate an error leading to replication failures on receiving side. " +
                        "Such entities would be included in each replication result until this database catches up. " +
                        "%s", logOutOfRangeRevisionFormatDetails(afterLastFlush, revisionToWhenExportStarted, revisionMaxUncommitted));
            }

            if (!afterExportStart.isEmpty() && LOG.isDebugEnabled()) {
                LOG.debug.format("Some exported entities have revision greater than database revision on replication export start. " +
                        "Such entities would be included again in next replication result to ensure database consistency on receiving side. " +
                        "%s", logOutOfRangeRevisionFormatDetails(afterExportStart, revisionToWhenExportStarted, revisionMaxUncommitted));

            }
        }
    }

    /**
     * Formats the export start revision, the current revision, the lowest and highest entity
     * revision, counts per class, and the first SPAM_MAX_COUNT entities one per line. Callers pass
     * only non-empty lists, so min and max are always present.
     */
    private String logOutOfRangeRevisionFormatDetails(@NotNull List<CachedEntity> entities, long revisionToWhenExportStarted, long revisionLastFlushed) {
        return String.format("Replication export started at: %d. Current database revision: %d. Entities (revisions: %d..%d): %s%n%s",
                revisionToWhenExportStarted,
                revisionLastFlushed,
                entities.stream().map(CachedEntity::getRevision).min(Integer::compareTo).orElse(null),
                entities.stream().map(CachedEntity::getRevision).max(Integer::compareTo).orElse(null),
                EntityUtil.formatEntitiesCounts(entities),
                entities.stream().limit(SPAM_MAX_COUNT).map(Entity::toString).collect(Collectors.joining(System.lineSeparator())));
    }

    @SuppressWarnings("ConstantConditions")
    private void logClass(Class<? extends CachedEntity> replicatedClass, ReplicationContext replicationContext, EntitiesExport<? extends CachedEntity> data, boolean fromEntityManager) {
        logClass(replicatedClass, replicationContext, data.getExistingEntities().size(), data.getMissingReferencedEntities().size(), data.getDeletedEntities().size(), fromEntityManager);
    }

    @SuppressWarnings("ConstantConditions")
    private void logClass(Class<? extends CachedEntity> replicatedClass, ReplicationContext replicationContext, int existedCount, int referencedCount, int deletedCount, boolean fromEntityManager) {
        // Classes with nothing selected are logged at trace, and any non-zero count raises the
        // line to debug.
        Level level = existedCount == 0 && referencedCount == 0 && deletedCount == 0 ? Level.TRACE : Level.DEBUG;
        if (LOG.isEnabledFor(level)) {
            // Call-center contexts also log the department used for their criteria, when one is
            // set.
            boolean replicatingAdditionalEntitiesToCallcenter = replicationContext instanceof ReplicationResult.CallCenterReplicationResultInternal;
            DepartmentEntity targetDepartment = replicationContext.getTargetDepartmentForCriteria();

            LOG.log(level, String.format(
                    "Entities selected for %s%s: %d live, %d referenced and %d deleted (from %s)",
                    replicatedClass.getSimpleName(),
                    replicatingAdditionalEntitiesToCallcenter && targetDepartment != null
                            ? String.format(" as for callcenter's department [%s]", targetDepartment.getId()) : "",
                    existedCount,
                    referencedCount,
                    deletedCount,
                    fromEntityManager ? "EntityManager" : "db"
            ));
        }
    }

    /**
     * UserEvents exported separately from data specified in Replication settings, with separate filter specified
     * in another settings.
     *
     * @return kit of exported events data
     */
    public EntitiesExport<UserEvent> getEventsExport(ReplicationContext replicationContext) {
        // Events always use the default class-description exporter with onlyDeleted false, because
        // UserEvent is not CorporatedEntity. They are not passed through the processor chain here.
        final DataExporter<UserEvent> exporter = getExporterForClass(UserEvent.class, /*onlyDeleted */ false);

        final Collection<String> eventTypes = replicationContext.getReplicationConfig().getEventsToReplicate();
        UpdatableConversionContext context = UpdatableConversionContext.newInstance(em);
        if (LOG.isTraceEnabled()) {
            LOG.trace("Getting data from exporter: " + exporter);
        }

        try {
            // The criterion keeps only the event types listed in the config. An empty forced-id
            // set means nothing is force-loaded, and the alias matches the one used in
            // exportDataFromDB.
            final EntitiesExport<UserEvent> exportedData = exporter.getExportedData(
                    PropertyValuesAllowedRaw.ofLegacy((Property) UserEvent.EVENT_TYPE).isIn(eventTypes),
                    new LinkedHashSet<>(), // no forced IDs
                    "this",
                    replicationContext,
                    context);

            return exportedData;

        } catch (Exception e) {
            // Any exception, checked or not, is wrapped in a RuntimeException with the original as
            // cause.
            throw new RuntimeException("Failed to events export data for", e);
        }
    }

    private <T extends CachedEntity> EntitiesExport<T> exportDataFromDB(
            @NotNull Class<T> replicatedClass,
            boolean onlyDeleted,
            @Nullable Criterion exporterCriterion,
            @Nullable Collection<Guid> forceExportIds,
            ReplicationContext replicationContext,
            UpdatableConversionContext context) {
        // A new exporter is created on every call; the shared conversion context is the only state
        // passed across calls.
        final DataExporter<T> exporter = getExporterForClass(replicatedClass, onlyDeleted);
        try {
            return exporter.getExportedData(exporterCriterion, forceExportIds, "this", replicationContext, context);
        } catch (Exception e) {
            throw new RuntimeException("Failed to export data for " + replicatedClass, e);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends CachedEntity> DataExporter<T> getExporterForClass(Class<T> replicatedClass, boolean onlyDeleted) {
        // The class is matched exactly, so only CorporatedEntity itself gets the department-parent
        // exporter and its subclasses use ClassDescriptionDataExporter. The method is protected so
        // subclasses can choose a different exporter.
        if (replicatedClass == CorporatedEntity.class) {
            return new AddDepartmentParentDataExporter<>(replicatedClass);
        } else {
            return new ClassDescriptionDataExporter<>(replicatedClass, onlyDeleted);
        }
    }
}
