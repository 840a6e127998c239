/*
 * Carries one replication run between a source and a target node: the revision range, the
 * serialized update items, the receiver's model change set, the config and run-time state used
 * while importing. On the sending side, setEntitiesExport turns entities into update items,
 * downgrading them to the receiver's model on chain editions. On the receiving side,
 * readEntitiesExport upgrades and deserializes those items. When it finds entities that must be
 * preloaded, it throws ReplicationPreloadRequiredException instead of returning, and it takes the
 * second branch once loadedEntities has been set. For call-center targets, inner per-department
 * contexts share almost all state with the outer result but report their own start revision and
 * department.
 */
package resto.replication;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Transient;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.CachedEntityInfo;
import resto.RestoProperties;
import resto.back.sales.ItemSaleEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.AbstractMemoryEntityManager;
import resto.db.ByValue;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntitiesExport;
import resto.db.EntitiesReferenceChecker;
import resto.db.EntitiesUpdateItem;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.UndefinedEnumConstantException;
import resto.db.UpdatableConversionContext;
import resto.db.deleted.DeletedEntityInfo;
import resto.replication.conversion.UnsupportedDataClassException;
import resto.replication.processor.DataProcessorsChain;
import resto.utils.DateUtils;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.RepeatingLogger;
import resto.utils.log4j.RestoLogger;

/**
 * Результат репликации
 */
@DataClass
public class ReplicationResult implements ReplicationContext {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Revision range of the run; the inner call-center contexts reuse revisionTo but each reports
     * its own start revision.
     */
    private int revisionFrom;
    private int revisionTo;
    @Nullable
    private Date dateFrom;
    /**
     * Main payload, replaced as a whole by setEntitiesExport or setUpdateItems; the getter hands
     * out a read-only view, and readEntitiesExport may rewrite the XML of items inside it.
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private List<EntitiesUpdateItem> updateItems;
    /**
     * Items for referenced entities sent alongside the main ones; readEntitiesExport reads them
     * before updateItems and treats null the same as empty through CollectionUtils.isNotEmpty.
     */
    @Nullable
    @DefaultNull
    private List<EntitiesUpdateItem> missingReferencedItems;
    /**
     * Wrapped in ByValue both here and in setReplicationConfig; getReplicationConfig and toString
     * unwrap it with value().
     */
    @NotNull
    private ByValue<ReplicationConfig> config;
    @javax.validation.constraints.NotNull
    @NotNull
    private SourceTargetPair sourceTargetPair;
    /**
     * Change ids of the receiver's model: used to downgrade outgoing items, to upgrade incoming
     * ones on chain editions and to work out which classes need preloading; setModelChangeSet
     * stores the given set itself, while the constructor copies into its own set.
     */
    @javax.validation.constraints.NotNull
    @NotNull
    private Set<String> modelChangeSet;
    @Transient
    @NotNull
    private final Set<CachedEntityInfo> missingEntitiesInfo;

    /**
     * Grows only through addAdditionalDeletedEntities; the inner contexts return this same set, so
     * entities added through any context land here.
     */
    @Transient
    @NotNull
    private final Set<CachedEntity> additionalDeletedEntities;

    /**
     * Values created by getContextLocal, keyed by owner; the inner contexts delegate to the outer
     * method, so there is one value per owner for the whole run.
     */
    @Transient
    private final Map<Object, Object> contextVariables;
    /**
     * One inner context per slave department of a call-center target, filled only by
     * createReplicationResultForSpecifiedModelChangeSet.
     */
    @javax.validation.constraints.NotNull
    @Transient
    private final Collection<ReplicationContext> callCenterSlaveContextsPerDepartment;
    /**
     * Null on the first import pass; a non-null map switches readEntitiesExport to its preloaded
     * branch.
     */
    @Transient
    @Nullable
    private Map<Guid, CachedEntity> loadedEntities;

    @Transient
    private boolean alreadyCheckedEntitiesInDb;
    @Transient
    private boolean needCheckIseWithDiscountsInDb;
    /**
     * Stores event ids rather than objects, so two loaded copies of the same ItemSaleEvent count
     * as one processed event.
     */
    @Transient
    private Set<Guid> iseProcessedByItemSaleEventDiscountProcessor;
    /**
     * Inner contexts ignore writes to this flag and always report false.
     */
    @Transient
    private boolean repeatIncomingReplication;
    @Transient
    private boolean dataExportRepeated;
    /**
     * Filled for a target that is neither a broker nor a chain node with its RMS department, plus
     * any call-center slave departments; when it is empty, getTargetDepartmentsForFiltering falls
     * back to the criteria department.
     */
    private final Set<Guid> targetDepartmentsForFiltering;
    /**
     * Maps each slave department to the revision it will be filled to after this run, which is
     * always revisionTo when set by the factory.
     */
    @Nullable
    @DefaultNull
    private final Map<Guid, Integer> additionalDepartmentsRevisions;
    /**
     * Read and written through the get/setPushReplicationType accessors; CLASSIC unless changed.
     */
    @NotNull
    private ReplicationType replicationType;

    /**
     * Builds empty state but leaves config and sourceTargetPair null, so setReplicationConfig must
     * be called before getReplicationConfig or toString, which unwrap config.
     */
    @ConstructorWithoutArgs
    protected ReplicationResult() {
        updateItems = Lists.newArrayList();
        missingReferencedItems = Lists.newArrayList();
        modelChangeSet = Sets.newHashSet();
        missingEntitiesInfo = Sets.newHashSet();
        additionalDeletedEntities = Sets.newHashSet();
        contextVariables = Maps.newHashMap();
        callCenterSlaveContextsPerDepartment = new ArrayList<>();
        loadedEntities = null;
        alreadyCheckedEntitiesInDb = false;
        needCheckIseWithDiscountsInDb = false;
        iseProcessedByItemSaleEventDiscountProcessor = new HashSet<>();
        repeatIncomingReplication = false;
        dataExportRepeated = false;
        targetDepartmentsForFiltering = Sets.newHashSet();
        additionalDepartmentsRevisions = new HashMap<>();
        replicationType = ReplicationType.CLASSIC; // по умолчанию
        sourceTargetPair = null;
        config = null;
    }

    /**
     * The given change set and missing-entity info are copied into fresh sets, so later changes to
     * the caller's collections do not reach this result.
     */
    protected ReplicationResult(int revisionFrom,
                                int revisionTo,
                                @NotNull ReplicationConfig config,
                                @NotNull SourceTargetPair sourceTargetPair,
                                @NotNull Set<String> modelChangeSet,
                                @NotNull Collection<CachedEntityInfo> missingEntitiesInfo) {
        updateItems = Lists.newArrayList();
        missingReferencedItems = Lists.newArrayList();
        this.modelChangeSet = Sets.newHashSet();
        this.missingEntitiesInfo = Sets.newHashSet();
        additionalDeletedEntities = Sets.newHashSet();
        contextVariables = Maps.newHashMap();
        callCenterSlaveContextsPerDepartment = new ArrayList<>();
        loadedEntities = null;
        alreadyCheckedEntitiesInDb = false;
        needCheckIseWithDiscountsInDb = false;
        iseProcessedByItemSaleEventDiscountProcessor = new HashSet<>();
        repeatIncomingReplication = false;
        dataExportRepeated = false;
        targetDepartmentsForFiltering = Sets.newHashSet();
        additionalDepartmentsRevisions = new HashMap<>();
        replicationType = ReplicationType.CLASSIC;
        this.revisionFrom = revisionFrom;
        this.revisionTo = revisionTo;
        this.sourceTargetPair = sourceTargetPair;
        this.config = new ByValue<>(config);
        this.modelChangeSet.addAll(modelChangeSet);
        // Only a target with its own RMS department gets it as a filtering department; for a
        // broker or chain node the set stays empty here.
        if (!sourceTargetPair.getTarget().isPushReplicationBrokerNode()
                && !sourceTargetPair.getTarget().isChainNode()) {
            targetDepartmentsForFiltering.add(sourceTargetPair.getTarget().getRmsDepartment().getId());
        }
        this.missingEntitiesInfo.addAll(missingEntitiesInfo);
    }

    /**
     * Создание результата репликации для текущей модели
     */
    public static ReplicationResult createReplicationResultForCurrentModel(RevisionConfig revisionFrom, int revisionTo,
                                                                           @NotNull ReplicationConfig config,
                                                                           @NotNull SourceTargetPair sourceTargetPair) {
        // Uses only the main start revision and no missing-entity info, so no call-center slave
        // contexts are created on this path.
        return new ReplicationResult(revisionFrom.getMainRevisionFrom(), revisionTo, config, sourceTargetPair,
                                     RestoServiceLocator.get(DataReplicator.class).getCurrentModelChangeSet(),
                                     Collections.emptySet());
    }

    /**
     * Создание результата репликации с конкретным набором changeId
     */
    public static ReplicationResult createReplicationResultForSpecifiedModelChangeSet(RevisionConfig revisionFrom, int revisionTo,
            @NotNull ReplicationConfig config,
            @NotNull SourceTargetPair sourceTargetPair,
            Set<String> modelChangeSet,
            @Nullable Collection<CachedEntityInfo> missingEntitiesInfo) {
        // A null missing-entity collection is turned into an empty set before the constructor
        // copies it.
        ReplicationResult result = new ReplicationResult(revisionFrom.getMainRevisionFrom(), revisionTo, config, sourceTargetPair, modelChangeSet,
                missingEntitiesInfo == null ? Collections.emptySet() : missingEntitiesInfo);
        ServerNode targetNode = sourceTargetPair.getTarget();
        // For a call-center target, each slave department listed in revisionFrom gets its own
        // context with its own start revision. Example: slaves {A:100, B:120} with revisionTo 150
        // give two contexts starting at 100 and 120, filtering departments {target, A, B} and
        // additionalDepartmentsRevisions {A:150, B:150}.
        if (!targetNode.isPushReplicationBrokerNode() && !targetNode.isChainNode() && targetNode.getRmsDepartment().isCallCenter()) {
            Map<Guid, Integer> slaveDepartmentsRevisionMap = revisionFrom.getAdditionalDepartmentsRevisions();
            if (slaveDepartmentsRevisionMap != null && !slaveDepartmentsRevisionMap.isEmpty()) {
                for (Map.Entry<Guid, Integer> departmentRevisionEntry : slaveDepartmentsRevisionMap.entrySet()) {
                    Guid dependentDepartmentId = departmentRevisionEntry.getKey();
                    // The qualified result.new binds the non-static inner context to this new
                    // result, so its delegating getters read this result's state.
                    result.callCenterSlaveContextsPerDepartment.add(result.new CallCenterReplicationResultInternal(dependentDepartmentId,
                                                                                                                  departmentRevisionEntry.getValue()));
                    result.targetDepartmentsForFiltering.add(dependentDepartmentId);
                    result.additionalDepartmentsRevisions.put(dependentDepartmentId, revisionTo);
                }
            }
        }
        return result;
    }

    @Override
    @NotNull
    public ReplicationConfig getReplicationConfig() {
        return config.value();
    }

    public void setReplicationConfig(@NotNull ReplicationConfig config) {
        this.config = new ByValue<>(config);
    }

    @Override
    public int getRevisionFrom() {
        return revisionFrom;
    }

    public void setRevisionFrom(int revisionFrom) {
        this.revisionFrom = revisionFrom;
    }

    @Override
    public int getRevisionTo() {
        return revisionTo;
    }

    public void setRevisionTo(int revisionTo) {
        this.revisionTo = revisionTo;
    }

    /**
     * The replicationResult parameter, not this, decides whether undefined enum constants abort
     * the read. Both passes create a fresh conversion context and fill three lists: main entities,
     * referenced entities and deletions from either item list.
     */
    @Transactional
    public EntitiesExport<CachedEntity> readEntitiesExport(@NotNull ReplicationResult replicationResult,
                                                           @NotNull DataProcessorsChain processorsChain,
                                                           @NotNull RestoLogger logger) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);

        Set<String> forceLoadClasses = RestoServiceLocator.get(RestoProperties.class).getReplicationForceLoadClasses();
        final UpdatableConversionContext context = UpdatableConversionContext.newInstance(em);
        // The forced loader returns an entity only when the entity manager is an
        // AbstractMemoryEntityManager and the class's simple name is in the configured force-load
        // set; otherwise it returns null.
        context.setForcedEntityLoader((entityClass, id) -> {
            CachedEntity loaded = null;
            if (em instanceof AbstractMemoryEntityManager && forceLoadClasses.contains(entityClass.getSimpleName())) {
                loaded = ((AbstractMemoryEntityManager) em).getOrLoadCachedEntity(entityClass, id);
            }
            return loaded;
        });

        final List<CachedEntity> existingEntities = new ArrayList<>(updateItems.size());
        final List<CachedEntity> referencedEntities = new ArrayList<>();
        final List<DeletedEntityInfo> deletedEntities = new ArrayList<>();

        // First pass: collects the classes to preload and passes them down so that items of those
        // types get their original XML back. It ends in an exception whenever anything needs
        // preloading, so the return below is reached only when nothing does.
        if (loadedEntities == null) {
            Map<String, List<String>> logMessages = new HashMap<>();
            Set<String> allClassesToPreload = ReplicationHelper.getAllClassesToPreload(processorsChain, modelChangeSet, logMessages);

            if (CollectionUtils.isNotEmpty(missingReferencedItems)) {
                readEntitiesExport(replicationResult, context, referencedEntities, deletedEntities, missingReferencedItems, allClassesToPreload);
            }
            readEntitiesExport(replicationResult, context, existingEntities, deletedEntities, updateItems, allClassesToPreload);

            Set<CachedEntity> preloadEntities = ReplicationHelper.getPreloadEntities(context, allClassesToPreload);
            if (!preloadEntities.isEmpty()) {
                // Debug messages are printed only for classes that actually have entities to
                // preload, not for every candidate class.
                if (logger.isDebugEnabled()) {
                    Set<String> classesToPreload = preloadEntities.stream()
                                                                  .map(entity -> entity.getClass().getSimpleName())
                                                                  .collect(Collectors.toSet());
                    for (String cls : classesToPreload) {
                        List<String> messages = logMessages.get(cls);
                        if (messages != null) {
                            messages.forEach(logger.debug::format);
                        }
                    }
                }
                // The uninitialized entities are copied into an identity-based set, so distinct
                // objects that compare equal are all kept.
                throw new ReplicationPreloadRequiredException(preloadEntities, new IdentityHashSet<>(context.getUninitializedEntities()), logger);
            }
        } else {
            // Second pass, reached once loadedEntities is set: no XML is restored, the loaded
            // entities are given to the entity manager before reading and injected into the
            // context afterwards.
            Set<String> allClassesToPreload = Collections.emptySet();
            LOG.debug("Proceeding import after entities preload");
            em.putNonCachedEntities(loadedEntities);
            if (CollectionUtils.isNotEmpty(missingReferencedItems)) {
                readEntitiesExport(replicationResult, context, referencedEntities, deletedEntities, missingReferencedItems, allClassesToPreload);
            }
            readEntitiesExport(replicationResult, context, existingEntities, deletedEntities, updateItems, allClassesToPreload);
            ReplicationHelper.injectEntitiesToContext(context, loadedEntities);
        }

        // Allowed entities are those the context created minus those still uninitialized, compared
        // by identity; the reference check then runs over both the main and the referenced
        // entities.
        if (!context.getUninitializedEntities().isEmpty()) {
            LOG.warn.format("There are uninitialized entities after deserialization, reference check will probably fail: %s", context.getUninitializedEntities());
            Set<CachedEntity> allowedEntities = new IdentityHashSet<>(context.getCreatedEntities());
            allowedEntities.removeAll(context.getUninitializedEntities());
            RestoServiceLocator.get(EntitiesReferenceChecker.class).validateAfterDeserialization(
                    Iterables.concat(existingEntities, referencedEntities),
                    allowedEntities
            );
        }

        return new EntitiesExport<>(existingEntities, referencedEntities, deletedEntities);
    }

    /**
     * Appends deserialized entities to existingEntities and deletions to deletedEntities. It may
     * upgrade each item's XML in place, and restores the XML for types in classesToPreload.
     */
    private void readEntitiesExport(@NotNull ReplicationResult replicationResult,
                                    @NotNull UpdatableConversionContext context,
                                    @NotNull List<CachedEntity> existingEntities,
                                    @NotNull List<DeletedEntityInfo> deletedEntities,
                                    @NotNull List<EntitiesUpdateItem> importingItems,
                                    @NotNull Set<String> classesToPreload) {
        // Key is a message naming the undefined constant and its enum class; the value lists every
        // skipped item as "Type[id]", so one log line per constant is written at the end.
        Map<String, List<String>> skippedEntitiesDueToUndefinedEnumConstant = new HashMap<>();
        Throwable failure = null;

        try (RepeatingLogger rl = new RepeatingLogger()) {
            for (EntitiesUpdateItem updateItem : importingItems) {
                final String oldXml = updateItem.getXml();
                // Only live items not yet upgraded are upgraded: chain editions go through the
                // model adapter with this result's change set, other editions through the RMS
                // adapter.
                if (!updateItem.isDeleted() && !updateItem.isXmlUpgraded()) {
                    // апгрейд XML приходящей реплики объектов на текущую версию
                    if (EditionManager.INSTANCE.current().isChain()) {
                        RestoServiceLocator.get(DataReplicator.class).getReplicationModelAdapter().upgrade(updateItem, modelChangeSet);
                    } else {
                        RestoServiceLocator.get(DataReplicator.class).getRmsReplicationModelAdapter().process(updateItem);
                    }
                }
                Class<? extends CachedEntity> cls = updateItem.tryGetEntityClass();
                // An item whose class cannot be resolved produces neither an entity nor a
                // deletion; it is logged and the loop moves on.
                if (cls == null) {
                    LOG.info(String.format("Incoming entity class not found: %s[%s], IGNORED XML: %s", updateItem.getType(), updateItem.getId(), updateItem.getXml()));
                    continue;
                }
                if (!updateItem.isDeleted()) {
                    try {
                        CachedEntity entity = updateItem.readEntity(context, cls, EntitiesCutoffStrategies.getByValueCachedEntityStrategy());
                        existingEntities.add(entity);
                    } catch (UndefinedEnumConstantException e) {
                        // Outside push replication an undefined enum constant aborts the whole
                        // read. In push replication the item is skipped, logged through the
                        // RepeatingLogger keyed by constant, and recorded for the summary.
                        if (!replicationResult.isPushReplication()) {
                            throw e;
                        }
                        String repeatingLoggerKey = String.format("Undefined enum constant: %s for: %s", e.getConstantName(), e.getEnumClass());
                        LOG.error.format(rl, () -> repeatingLoggerKey,
                                e, "Error while deserializing object %s[%s]", updateItem.getType(), updateItem.getId());
                        List<String> skippedEntities = skippedEntitiesDueToUndefinedEnumConstant.computeIfAbsent(repeatingLoggerKey, k -> new ArrayList<>());
                        skippedEntities.add(String.format("%s[%s]", updateItem.getType(), updateItem.getId()));
                    }
                } else {
                    // Deleted items carry no entity body; only class, id and revision are kept.
                    deletedEntities.add(new DeletedEntityInfo(cls, updateItem.getId(), updateItem.getRevision()));
                }

                // для классов, требующих предзагрузки, восстанавливаем исходный XML,
                // чтобы при повторном импорте апгрейд выполнился заново
                if (classesToPreload.contains(updateItem.getType())) {
                    updateItem.setXml(oldXml);
                    updateItem.setXmlUpgraded(false);
                }
            }
        } catch (Exception e) {
            // Recording the failure lets the finally block tell success from an exception before
            // it rethrows.
            failure = e;
            throw e;
        } finally {
            // пропущенные сущности сообщаются только при успешном завершении
            if (failure == null && !skippedEntitiesDueToUndefinedEnumConstant.isEmpty()) {
                for (Map.Entry<String, List<String>> entry : skippedEntitiesDueToUndefinedEnumConstant.entrySet()) {
                    LOG.error.format("Entities skipped due to %s:%n%s", entry.getKey(), String.join("\n", entry.getValue()));
                }
            }
        }
    }

    @Nullable
    private EntitiesUpdateItem serializeAndDowngrade(Object o) {
        if (o == null) {
            throw new IllegalStateException("Attempt to export null object");
        }
        if (o instanceof CachedEntity) {
            final CachedEntity entity = (CachedEntity) o;
            final EntitiesUpdateItem updateItem = EntitiesUpdateItem.newLiveItemWithUserPasswordHash(entity);

            // даунгрейд под набор изменений модели получателя
            if (EditionManager.INSTANCE.current().isChain()) {
                try {
                    RestoServiceLocator.get(DataReplicator.class).getReplicationModelAdapter().downgrade(updateItem, modelChangeSet);
                } catch (UnsupportedDataClassException e) {
                    LOG.info.format("%s was filtered out by %s", entity, e.getFilteringAdapter().getChangeId());
                    return null;
                }
            }
            return updateItem;
        } else if (o instanceof DeletedEntityInfo) {
            return EntitiesUpdateItem.newDeletedItem((DeletedEntityInfo) o);
        } else {
            throw new ClassCastException("Cannot serialize " + o.getClass().getName());
        }
    }

    /**
     * Replaces both item lists: existing entities come first, then deletions, with filtered-out
     * entities dropped. Example: three entities, one filtered out, plus one deletion give three
     * update items.
     */
    public void setEntitiesExport(EntitiesExport<? extends CachedEntity> entities) {
        updateItems = Stream.concat(entities.getExistingEntities().values().stream(), entities.getDeletedEntities().stream())
                            .map(this::serializeAndDowngrade)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
        // Missing referenced entities are serialized the same way, but deletions never go into
        // this list.
        missingReferencedItems = entities.getMissingReferencedEntities().values().stream()
                                         .map(this::serializeAndDowngrade)
                                         .filter(Objects::nonNull)
                                         .collect(Collectors.toList());
    }

    @Override
    @NotNull
    public SourceTargetPair getSourceTargetPair() {
        return sourceTargetPair;
    }

    public void setSourceTargetPair(@NotNull SourceTargetPair sourceTargetPair) {
        this.sourceTargetPair = sourceTargetPair;
    }

    @Nullable
    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(@Nullable Date dateFrom) {
        this.dateFrom = DateUtils.copyDate(dateFrom);
    }

    /**
     * Counts only updateItems; missing referenced items are not included.
     */
    public int getEntitiesCount() {
        return updateItems.size();
    }

    @NotNull
    public List<EntitiesUpdateItem> getUpdateItems() {
        // Callers get a read-only view; setUpdateItems stores the given list itself.
        return Collections.unmodifiableList(updateItems);
    }

    public void setUpdateItems(@NotNull List<EntitiesUpdateItem> items) {
        updateItems = items;
    }

    @Nullable
    public List<EntitiesUpdateItem> getMissingReferencedItems() {
        return missingReferencedItems;
    }

    /**
     * Stores the given list itself; getMissingReferencedItems returns it without wrapping.
     */
    public void setMissingReferencedItems(@NotNull List<EntitiesUpdateItem> items) {
        missingReferencedItems = items;
    }

    @NotNull
    public Collection<CachedEntityInfo> getMissingEntitiesInfo() {
        return missingEntitiesInfo;
    }

    @Override
    @NotNull
    public Set<CachedEntity> getAdditionalDeletedEntities() {
        return additionalDeletedEntities;
    }

    public void addAdditionalDeletedEntities(Collection<? extends CachedEntity> entitiesToDelete) {
        additionalDeletedEntities.addAll(entitiesToDelete);
    }

    @Override
    @NotNull
    public Set<String> getModelChangeSet() {
        // A read-only view of the live set, so clearModelChangeSet and setModelChangeSet are the
        // only ways to change it.
        return Collections.unmodifiableSet(modelChangeSet);
    }

    public void setModelChangeSet(@NotNull Set<String> modelChangeSet) {
        this.modelChangeSet = modelChangeSet;
    }

    public void clearModelChangeSet() {
        modelChangeSet.clear();
    }

    /**
     * Looks the owner up with HashMap equality and calls the factory only on a miss. A factory
     * that returns null caches nothing, so it runs again on the next call.
     */
    @Override
    public <T> T getContextLocal(Object owner, Function<ReplicationContext, T> factoryFunction) {
        @SuppressWarnings("unchecked")
        T value = (T) contextVariables.get(owner);
        if (value == null) {
            value = factoryFunction.apply(this);
            contextVariables.put(owner, value);
        }
        return value;
    }

    @Override
    @Nullable
    public DepartmentEntity getTargetDepartmentForCriteria() {
        // A broker target has no criteria department; any other target supplies its single
        // department, or null when it has none.
        return getSourceTargetPair().getTarget().isPushReplicationBrokerNode()
               ? null
               : getSourceTargetPair().getTarget().getSingleDepartmentOrNull();
    }

    /**
     * Список целевых департаментов для фильтрации объектов с множественным департаментом.
     *
     * @return список департаментов или null для нод, которые не имеют однозначно определённого департамента
     */
    @Nullable
    @Override
    public Set<Guid> getTargetDepartmentsForFiltering() {
        // An empty set means no department was collected at construction; the criteria department
        // is then wrapped in a fresh one-element set, or null is returned. A non-empty set is
        // returned live, not copied.
        if (targetDepartmentsForFiltering.isEmpty()) {
            DepartmentEntity de = getTargetDepartmentForCriteria();
            return de == null ? null : Sets.newHashSet(de.getId());
        } else {
            return targetDepartmentsForFiltering;
        }
    }

    @NotNull
    public Set<Guid> getTargetDepartmentsForFilteringRaw() {
        // Unlike getTargetDepartmentsForFiltering, never null and with no fallback: it may be
        // empty.
        return targetDepartmentsForFiltering;
    }

    @Override
    public boolean isAlreadyCheckedEntitiesInDb() {
        return alreadyCheckedEntitiesInDb;
    }

    public void setAlreadyCheckedEntitiesInDb(boolean alreadyCheckedEntitiesInDb) {
        this.alreadyCheckedEntitiesInDb = alreadyCheckedEntitiesInDb;
    }

    @Override
    public boolean isNeedCheckIseWithDiscountsInDb() {
        return needCheckIseWithDiscountsInDb;
    }

    @Override
    public void setNeedCheckIseWithDiscountsInDb(boolean needCheckIseWithDiscountsInDb) {
        this.needCheckIseWithDiscountsInDb = needCheckIseWithDiscountsInDb;
    }

    @Override
    public void addIseToItemsProcessedByItemSaleEventDiscountProcessor(@NotNull ItemSaleEvent ise) {
        // Tracked by id, so the outer result and all inner contexts see one shared record of
        // processed events.
        iseProcessedByItemSaleEventDiscountProcessor.add(ise.getId());
    }

    @Override
    public boolean isIseAlreadyProcessedByItemSaleEventDiscountProcessor(@NotNull ItemSaleEvent ise) {
        return iseProcessedByItemSaleEventDiscountProcessor.contains(ise.getId());
    }

    /**
     * Ревизии дополнительных департаментов, подчинённых call center
     *
     * @return департамент и ревизия, до которой он заполнен
     */
    @Nullable
    public Map<Guid, Integer> getAdditionalDepartmentsRevisions() {
        return additionalDepartmentsRevisions;
    }

    /**
     * Guava's union view of two hash sets, iterating this result first and then each slave
     * context; inner contexts keep default identity equality, so none collapse into one another.
     */
    public Collection<ReplicationContext> getAllContexts() {
        return Sets.union(Sets.newHashSet(this), Sets.newHashSet(callCenterSlaveContextsPerDepartment));
    }

    public Collection<ReplicationContext> getCallCenterSlaveContextsPerDepartment() {
        return callCenterSlaveContextsPerDepartment;
    }

    @Nullable
    public Map<Guid, CachedEntity> getLoadedEntities() {
        return loadedEntities;
    }

    public void setLoadedEntities(@Nullable Map<Guid, CachedEntity> loadedEntities) {
        this.loadedEntities = loadedEntities;
    }

    /**
     * Inner contexts do not share this flag: they always report false and ignore the setter.
     */
    public boolean isRepeatReplication() {
        return repeatIncomingReplication;
    }

    @Override
    public void setRepeatReplication(boolean repeatReplication) {
        this.repeatIncomingReplication = repeatReplication;
    }

    @Override
    public boolean isDataExportRepeated() {
        return dataExportRepeated;
    }

    public void setDataExportRepeated(boolean dataExportRepeated) {
        this.dataExportRepeated = dataExportRepeated;
    }

    /**
     * Writes the same field the constructors set to CLASSIC; inner contexts forward to this
     * setter.
     */
    public void setPushReplicationType(@NotNull ReplicationType type) {
        this.replicationType = type;
    }

    @NotNull
    public ReplicationType getPushReplicationType() {
        return replicationType;
    }

    @Override
    public String toString() {
        // Reads config.value(), so config must have been set.
        return String.format("ReplicationResult{%s, config.classes: %d, revisions: %d..%d, updateItems: %d}",
                             sourceTargetPair, config.value().getClasses().size(), revisionFrom, revisionTo, updateItems.size());
    }

    /**
     * Per-department view of a call-center run. It reports its own start revision and criteria
     * department, returns only itself from getAllContexts and fixes both repeat flags at false.
     * Everything else, including flag and context-variable writes, goes to the enclosing result.
     */
    public class CallCenterReplicationResultInternal implements ReplicationContext {
        private final Integer revision;
        private final DepartmentEntity departmentEntity;

        /**
         * The department entity is looked up once here, through the entity manager, from the id
         * given by the factory.
         */
        public CallCenterReplicationResultInternal(Guid depId, Integer revision) {
            this.revision = revision;
            departmentEntity = RestoServiceLocator.get(EntityManager.class).get(DepartmentEntity.class, depId);
        }

        @Override
        @NotNull
        public ReplicationConfig getReplicationConfig() {
            return ReplicationResult.this.getReplicationConfig();
        }

        @Override
        public int getRevisionFrom() {
            // The stored Integer is unboxed here, so a null revision from the source map would
            // throw NullPointerException.
            return revision;
        }

        @Override
        public int getRevisionTo() {
            return ReplicationResult.this.getRevisionTo();
        }

        @Override
        public SourceTargetPair getSourceTargetPair() {
            return ReplicationResult.this.getSourceTargetPair();
        }

        public Date getDateFrom() {
            return ReplicationResult.this.getDateFrom();
        }

        @Override
        public Set<String> getModelChangeSet() {
            return ReplicationResult.this.getModelChangeSet();
        }

        @Nullable
        public Collection<CachedEntityInfo> getMissingEntitiesInfo() {
            return ReplicationResult.this.getMissingEntitiesInfo();
        }

        @Override
        @NotNull
        public Set<CachedEntity> getAdditionalDeletedEntities() {
            return ReplicationResult.this.getAdditionalDeletedEntities();
        }

        @Override
        public <T> T getContextLocal(Object owner, Function<ReplicationContext, T> factoryFunction) {
            return ReplicationResult.this.getContextLocal(owner, factoryFunction);
        }

        @Nullable
        @Override
        public DepartmentEntity getTargetDepartmentForCriteria() {
            // Returns the slave department instead of the outer target's department, so criteria
            // built from this context aim at that department.
            return departmentEntity;
        }

        @Override
        public Set<Guid> getTargetDepartmentsForFiltering() {
            // Returns the outer filtering set, which holds the main target and all slave
            // departments, not just this one.
            return ReplicationResult.this.getTargetDepartmentsForFiltering();
        }

        @Nullable
        public Map<Guid, Integer> getAdditionalDepartmentsRevisions() {
            return ReplicationResult.this.getAdditionalDepartmentsRevisions();
        }

        /**
         * Only this context, unlike the outer getAllContexts, which also lists the slaves.
         */
        public Collection<ReplicationContext> getAllContexts() {
            return Collections.singletonList(this);
        }

        public boolean isRepeatReplication() {
            return false;
        }

        /**
         * Writes are dropped, so isRepeatReplication on this context stays false whatever callers
         * set.
         */
        @Override
        public void setRepeatReplication(boolean repeatReplication) {
            // ignore
        }

        @Override
        public boolean isDataExportRepeated() {
            return false;
        }

        /**
         * Changes the type of the enclosing result, and so of every sibling context too.
         */
        public void setPushReplicationType(@NotNull ReplicationType type) {
            ReplicationResult.this.setPushReplicationType(type);
        }

        @NotNull
        public ReplicationType getPushReplicationType() {
            return ReplicationResult.this.getPushReplicationType();
        }

        @Override
        public boolean isAlreadyCheckedEntitiesInDb() {
            return ReplicationResult.this.isAlreadyCheckedEntitiesInDb();
        }

        @Override
        public boolean isNeedCheckIseWithDiscountsInDb() {
            return ReplicationResult.this.isNeedCheckIseWithDiscountsInDb();
        }

        /**
         * Shared flag: setting it through any slave context sets it on the enclosing result.
         */
        @Override
        public void setNeedCheckIseWithDiscountsInDb(boolean needCheckIseWithDiscountsInDb) {
            ReplicationResult.this.setNeedCheckIseWithDiscountsInDb(needCheckIseWithDiscountsInDb);
        }

        @Override
        public void addIseToItemsProcessedByItemSaleEventDiscountProcessor(@NotNull ItemSaleEvent ise) {
            // Records the event in the outer id set, so a sibling context will also report it as
            // processed.
            ReplicationResult.this.addIseToItemsProcessedByItemSaleEventDiscountProcessor(ise);
        }

        @Override
        public boolean isIseAlreadyProcessedByItemSaleEventDiscountProcessor(@NotNull ItemSaleEvent ise) {
            return ReplicationResult.this.isIseAlreadyProcessedByItemSaleEventDiscountProcessor(ise);
        }
    }
}
