/*
 * Imports the entities of one replication package inside a transaction. The export is read through
 * a chain of data processors built for that package. The set of referenced entities is then
 * narrowed to those that must be force-imported, and deletions are resolved. Closed-period rules
 * are checked, and each entity's import action is run in foreign-key order. Postprocessors and
 * deferred department period dates are applied next, and a second per-entity hook runs last. The
 * call-center revision map is filled at the start of importEntities and cleared in its finally
 * block, so the getter sees data only while an import is running.
 */
package resto.replication.importer;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.MissingReference;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.accounting.AccountingTransactionPeriodCheckerAccessor;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.PriceListItem;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.config.tableseditor.SavedImage;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Transactional;
import resto.db.deleted.DeletedEntityInfo;
import resto.db.filter.DbGuidsFilter;
import resto.db.hibernate.HibernateConfiguration;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.metadata.ForeignKeysHelper;
import resto.replication.ImportEntitiesInClosedPeriodException;
import resto.replication.ReplicationContext;
import resto.replication.ReplicationResult;
import resto.replication.ReplicationState;
import resto.replication.SourceTargetPair;
import resto.replication.dao.ReplicationDao;
import resto.replication.modifyingnode.SpecificModifyingNodeTemplate;
import resto.replication.processor.CurrentPeriodChecker;
import resto.replication.processor.DataProcessor;
import resto.replication.processor.DataProcessorUtil;
import resto.replication.processor.DataProcessorsChain;
import resto.rpc.ServiceMethodCaller;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;
import resto.validate.ValidationWarning;

/**
 * Импортер данных.
 * Построен на {@link DataProcessorsChain} и подходящих им фильтрах.
 */
public class CompositeDataImporter {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * An immutable copy, so later changes to the caller's collection do not affect the chain that
     * each import builds.
     */
    private final ImmutableList<DataProcessor<?>> processors;
    /**
     * A read-only view rather than a copy: callers cannot modify it through this field, but
     * changes to the original collection stay visible.
     */
    private final Collection<ReplicationPostprocessor> postProcessors;
    private final EntityManager entityManager;
    private final HibernateConfiguration hibernateConfiguration;
    private final SpecificModifyingNodeTemplate specificModifyingNodeTemplate;

    /**
     * Maps a department id to its last replicated revision for the current call-center import. It
     * is empty outside importEntities, because it is filled only under the skip-menu-items
     * property and always cleared in the finally block.
     */
    @NotNull
    private final Map<Guid, Integer> callCenterLastRevisionsByDepartment = new HashMap<>();

    public CompositeDataImporter(EntityManager entityManager,
                                 HibernateConfiguration hibernateConfiguration,
                                 SpecificModifyingNodeTemplate specificModifyingNodeTemplate,
                                 Collection<ReplicationPostprocessor> postProcessors,
                                 Collection<DataProcessor<?>> processors) {
        this.entityManager = entityManager;
        this.hibernateConfiguration = hibernateConfiguration;
        this.specificModifyingNodeTemplate = specificModifyingNodeTemplate;
        this.processors = ImmutableList.copyOf(processors);
        this.postProcessors = Collections.unmodifiableCollection(postProcessors);
    }

    /**
     * Производит импорт сущностей из пакета репликации.
     *
     * @param replicationResult результат репликации
     */
    @Transactional
    public void importEntities(ReplicationResult replicationResult) {
        // A new chain is built for every call because it is bound to this replicationResult; the
        // same instance is then used for reading, filtering, deletion checks and every entity
        // action.
        DataProcessorsChain processorsChain = new DataProcessorsChain(processors, replicationResult);

        EntitiesExport<CachedEntity> entitiesExport = replicationResult.readEntitiesExport(replicationResult, processorsChain, LOG);
        EntityUtil.logEntitiesCount(LOG, Level.DEBUG, "Importing entities", entitiesExport.getExistingEntities().values());
        EntityUtil.logEntitiesCount(LOG, Level.DEBUG, "Referenced entities", entitiesExport.getMissingReferencedEntities().values());

        // The source node's id is the fallback modifier for any entity id that the export does not
        // describe.
        Guid sourceNodeId = replicationResult.getSourceTargetPair().getSource().getGuid();
        Function<Guid, Guid> lastModifyNodeFunction = buildLastModifyNodeFunction(entitiesExport, sourceNodeId);

        RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);
        // The revision map is filled only when this property is on, the source is a chain node and
        // the target department is a call center; in every other case the map stays empty.
        if (restoProperties.isReplicationSkipProcessingNotUpdatedMenuChangeDocumentItems()) {
            SourceTargetPair sourceTargetPair = replicationResult.getSourceTargetPair();

            if (sourceTargetPair.getSource().isChainNode()) {
                DepartmentEntity targetDepartment = sourceTargetPair.getTarget().getRmsDepartment();

                if (targetDepartment.isCallCenter()) {
                    ReplicationState replicationState = RestoServiceLocator.get(ReplicationDao.class).getOrCreateState();

                    // The main department's revision is stored under the target department's own
                    // id. The per-department map is merged over it, so an entry for the same id in
                    // that map wins. For example, a revision of 40 and a map {A:12, B:7} give
                    // {target:40, A:12, B:7}.
                    int mainDepartmentRevision = replicationState.getLastRevision(sourceTargetPair);
                    callCenterLastRevisionsByDepartment.put(targetDepartment.getId(), mainDepartmentRevision);

                    Map<Guid, Integer> revisionMap = replicationState.getDepartmentRevisionMap(targetDepartment.getId(), false);
                    callCenterLastRevisionsByDepartment.putAll((revisionMap == null) ? new HashMap<>() : revisionMap);
                }
            }
        }
        else if (!restoProperties.getForceLoadClasses().contains(PriceListItem.class)) {
            long numberOfImportingMenuChangeDocuments = entitiesExport.getExistingEntities().values().stream()
                    .filter((e) -> e instanceof TreeMenuChangeDocument)
                    .count();
            if (numberOfImportingMenuChangeDocuments > 0) {
                LOG.warn("Attempt to import menu change documents may fail if no corresponding PriceListItems are loaded.");
            }
        }

        // The period check is switched off before the import and switched on again in finally, so
        // a failed import cannot leave it off. The revision map is cleared there for the same
        // reason.
        setClosedPeriodCheckFlag(replicationResult, true);
        try {
            processImportWithModifyingTemplate(processorsChain, replicationResult, entitiesExport, lastModifyNodeFunction);
        } finally {
            callCenterLastRevisionsByDepartment.clear();
            setClosedPeriodCheckFlag(replicationResult, false);
        }
        LOG.debug("Data imported successfully");
    }

    /**
     * Takes a snapshot of each exported entity's last-modify node, keyed by id. Referenced
     * entities are added after existing ones, so on a duplicate id the referenced entity's node
     * wins. An unknown id, or an entity whose node is null, resolves to sourceNodeId. For example,
     * if id X was last modified by N, X resolves to N, and any other id resolves to the source.
     */
    private static Function<Guid, Guid> buildLastModifyNodeFunction(EntitiesExport<CachedEntity> entitiesExport, Guid sourceNodeId) {
        int size = entitiesExport.getExistingEntities().size() + entitiesExport.getMissingReferencedEntities().size();
        Map<Guid, Guid> modifiers = new HashMap<>(size);
        for (CachedEntity e : entitiesExport.getExistingEntities().values()) {
            modifiers.put(e.getId(), e.getLastModifyNode());
        }
        for (CachedEntity e : entitiesExport.getMissingReferencedEntities().values()) {
            modifiers.put(e.getId(), e.getLastModifyNode());
        }
        return (entityId) -> {
            Guid modifier = modifiers.get(entityId);
            if (modifier != null) {
                return modifier;
            }
            return sourceNodeId;
        };
    }

    /**
     * Here true disables the accounting period check. Only targets that are not chain nodes are
     * touched; for a chain-node target this method does nothing.
     */
    private static void setClosedPeriodCheckFlag(ReplicationContext replicationContext, boolean disable) {
        if (!replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("AccountingTransactionPeriodCheck for replication to RMS " + (disable ? "disabled" : "enabled"));
            }
            AccountingTransactionPeriodCheckerAccessor.get().setPeriodCheckDisabled(disable);
        }
    }

    /**
     * Runs the import in two nested scopes: the modifying-node template, which receives the
     * id-to-node function, wraps a store session template that runs doImport.
     */
    @Transactional
    private void processImportWithModifyingTemplate(DataProcessorsChain processorsChain, ReplicationResult replicationResult, EntitiesExport<CachedEntity> entitiesExport, Function<Guid, Guid> lastModifyNodeFunction) {
        specificModifyingNodeTemplate.processWith(() -> {
            StoreSessionTemplate.create().exec(() -> {
                doImport(processorsChain, replicationResult, entitiesExport);
            });
        }, lastModifyNodeFunction);
    }

    @Transactional
    private void doImport(DataProcessorsChain processorsChain, ReplicationResult replicationResult, EntitiesExport<CachedEntity> entitiesExport) {
        // This must run before filterAndProcessData, because it replaces the contents of the
        // export's referenced-entity map in place; the processors then see only the narrowed set.
        Map<Guid, MissingReference> missingReferences = retainOnlyNewReferencedEntities(entitiesExport);
        DataProcessorUtil.filterAndProcessData(entitiesExport, processorsChain, LOG);
        // Removes entities due for deletion from the existing set and validates periods, which may
        // throw. It returns the action chosen for each entity that will be imported or deleted.
        PreparedImportData importData = prepareImportedData(entitiesExport, processorsChain, replicationResult, missingReferences);

        List<CachedEntity> entities = Lists.newArrayList(importData.getEntitiesActions().keySet());
        // Actions are run in this sorted order so that entities are written in an order that suits
        // their foreign-key links.
        hibernateConfiguration.getForeignKeysHelper().sortPersistedEntities(entities, true);

        // These maps hold incoming period dates that are later than the stored ones. The dates are
        // applied only after all actions and postprocessors have run.
        Map<Guid, Date> departCloseDates = new HashMap<>();
        Map<Guid, Date> departClosingDates = new HashMap<>();
        Set<Guid> affectedDeps = setupDepartmentPeriodsPostProcess(entities, departCloseDates, departClosingDates);

        // Adds the supplier price deviation warning to the current validation context's suppressed
        // set, so replicated documents are not rejected for it.
        replicationSuppressWarnings();

        // Any failure adds the entity and action details to the exception and rethrows it, which
        // stops the whole import at the first failing entity.
        for (CachedEntity entity : entities) {
            EntityImportAction action = importData.getEntitiesActions().get(entity);
            try {
                action.perform(entity, processorsChain);
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, action, "perform");
                throw e;
            }
        }
        // Postprocessors run after every action has been performed, and while the stored
        // department period dates are still in force.
        for (ReplicationPostprocessor postProcessor : postProcessors) {
            postProcessor.afterReplicationCompleted(importData, replicationResult);
        }

        // The deferred close and closing dates are written now, after all entities were saved
        // under the old dates, so imported data that lies in the new period is not blocked by
        // them.
        performClosePeriodPostProcess(affectedDeps, departCloseDates, departClosingDates);

        // This second pass runs only after the period dates have been applied, and reports
        // failures the same way the perform loop does.
        for (CachedEntity entity : entities) {
            EntityImportAction action = importData.getEntitiesActions().get(entity);
            try {
                action.afterEntitiesProcessed(entity, processorsChain);
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, action, "afterEntitiesProcessed");
                throw e;
            }
        }
        if (LOG.isDebugEnabled()) {
            // The filtered count is the export size, after removals, minus the number of actions.
            // For example, 120 exported and 115 with actions gives 5 filtered out.
            LOG.debug(String.format("Processing complete. %d objects processed. %d objects filtered out.", entitiesExport.size(), entitiesExport.size() - entities.size()));
        }
    }

    private void replicationSuppressWarnings() {
        ServiceMethodCaller.getValidationContext()
                .getSuppressWarnings()
                .add(ValidationWarning.SUPPLIER_PRICE_DEVIATION_LIMIT_EXCEEDED);
    }


    /**
     * For each affected department the saved row is loaded again. Only the dates recorded in the
     * maps are set, since a null entry means that date was not deferred, and then the department
     * is saved.
     */
    private void performClosePeriodPostProcess(Set<Guid> affectedDeps,
                                               Map<Guid, Date> departCloseDates,
                                               Map<Guid, Date> departClosingDates) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        for (Guid depId : affectedDeps) {
            Department savedDep = em.getStrict(Department.class, depId);
            if (departCloseDates.get(depId) != null) {
                savedDep.setPeriodCloseDate(departCloseDates.get(depId));
            }
            if (departClosingDates.get(depId) != null) {
                savedDep.setPeriodClosingDate(departClosingDates.get(depId));
            }
            savedDep.mergeSaveOrUpdate();
        }
    }

    /**
     * Only departments that already exist in the database are handled; new departments keep their
     * incoming dates. If the incoming date is later than the stored one, or the stored one is
     * null, the incoming date is remembered and the entity gets the stored date back for the
     * import. Equal or earlier incoming dates are left unchanged. For example, stored D1 and
     * incoming later D2 record D2 while the entity carries D1.
     */
    private Set<Guid> setupDepartmentPeriodsPostProcess(List<CachedEntity> entities,
                                                        Map<Guid, Date> departCloseDates,
                                                        Map<Guid, Date> departClosingDates) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        Set<Guid> affectedDeps = new HashSet<>();
        for (CachedEntity o : entities) {
            if (o instanceof Department) {
                Department newDep = (Department) o;
                Department existDep = em.get(Department.class, o.getId());
                if (existDep != null && (newDep.getPeriodCloseDate() != null) &&
                        (existDep.getPeriodCloseDate() == null || existDep.getPeriodCloseDate().compareTo(newDep.getPeriodCloseDate()) < 0)) {
                    departCloseDates.put(existDep.getId(), newDep.getPeriodCloseDate()); //the new close date is applied after import, the DB one is kept meanwhile
                    newDep.setPeriodCloseDate(existDep.getPeriodCloseDate());
                    affectedDeps.add(existDep.getId());
                }
                if (existDep != null && (newDep.getPeriodClosingDate() != null) &&
                        (existDep.getPeriodClosingDate() == null || existDep.getPeriodClosingDate().compareTo(newDep.getPeriodClosingDate()) < 0)) {
                    departClosingDates.put(existDep.getId(), newDep.getPeriodClosingDate());
                    newDep.setPeriodClosingDate(existDep.getPeriodClosingDate());
                    affectedDeps.add(existDep.getId());
                }
            }
        }
        return affectedDeps;
    }

    @Transactional
    private PreparedImportData prepareImportedData(EntitiesExport<CachedEntity> entitiesExport,
                                                   DataProcessorsChain processorsChain,
                                                   ReplicationContext replicationContext,
                                                   Map<Guid, MissingReference> missingReferences) {
        // Сначала заполняем список удаляемых сущностей.

        // Сущности, удаление которых запрещено
        Set<CachedEntity> deletionProhibited = Sets.newHashSet();
        // Сущности, которые будут удалены
        Set<CachedEntity> processedDeletedEntities = Sets.newHashSet();
        // Идентификаторы сущностей, которые будут удалены
        Set<Guid> processedDeletedEntitiesIds = Sets.newHashSet();

        // Deletions whose target cannot be found, and cannot be stubbed, are skipped without a log
        // entry.
        for (DeletedEntityInfo deletedEntityInfo : entitiesExport.getDeletedEntities()) {
            CachedEntity entityToDelete = getEntityToDelete(deletedEntityInfo);
            if (entityToDelete != null) {
                // The processor chain decides whether a deletion is allowed; prohibited entities
                // are only logged, and they stay in the existing set.
                boolean deletionAllowed = processorsChain.isDeletionAllowed(entityToDelete, LOG);
                if (deletionAllowed) {
                    processedDeletedEntities.add(entityToDelete);
                    processedDeletedEntitiesIds.add(entityToDelete.getId());
                } else {
                    deletionProhibited.add(entityToDelete);
                }
            }
        }

        if (!deletionProhibited.isEmpty()) {
            EntityUtil.logEntitiesCount(LOG, Level.INFO, "Entities deletion prohibited", deletionProhibited);
        }

        // These extra deletions are made directly through the entity manager, before any period
        // check and apart from the prepared actions.
        if (!replicationContext.getAdditionalDeletedEntities().isEmpty()) {
            int count = replicationContext.getAdditionalDeletedEntities().size();
            LOG.warn(String.format("%d ItemSaleEventDiscount will be deleted from db, cause ItemSaleEvent imported repeatedly", count));
            for (CachedEntity discountToDelete : replicationContext.getAdditionalDeletedEntities()) {
                entityManager.delete(discountToDelete);
            }
        }

        // Затем проверяем, что сущности, которые будут отображены в таблицы БД, не относятся к закрытому периоду
        Collection<CachedEntity> existingEntities = entitiesExport.getExistingEntities().values();

        // Removing through the values() iterator also removes the entry from the export's own map,
        // so later steps and the final count no longer include entities that are being deleted.
        for (Iterator<CachedEntity> it = existingEntities.iterator(); it.hasNext(); ) {
            CachedEntity existingEntity = it.next();
            if (processedDeletedEntitiesIds.contains(existingEntity.getId())) {
                // убираем сущность из списка существующих, т.к. она будет удалена
                it.remove();
            }
        }

        Collection<CachedEntity> referencedEntities = entitiesExport.getMissingReferencedEntities().values();

        // Both the existing and the force-imported referenced entities are checked against the
        // current period; the check also receives the force-import records.
        CurrentPeriodChecker.validate(existingEntities, replicationContext, missingReferences);
        CurrentPeriodChecker.validate(referencedEntities, replicationContext, missingReferences);

        // The database checks below run only once per context; a context that is already marked as
        // checked skips them.
        if (!replicationContext.isAlreadyCheckedEntitiesInDb()) {
            Collection<CachedEntity> dbMightContainInClosedPeriod = Lists.newArrayList();
            if (RestoServiceLocator.get(RestoProperties.class).isReplicationEntitiesIdsCheckInDbEnabled()) {
                DbGuidsFilter dbGuidsFilter = RestoServiceLocator.get(DbGuidsFilter.class);
                // An entity is flagged only when the entity manager is an
                // AbstractMemoryEntityManager that does not hold the entity, its loader is not
                // fully cacheable, and the GUID filter reports it may lie in a closed period. With
                // any other kind of entity manager nothing is flagged.
                Stream.of(existingEntities, referencedEntities).flatMap(Collection::stream)
                        .filter(entity -> entityManager instanceof AbstractMemoryEntityManager &&
                                !((AbstractMemoryEntityManager) entityManager).contains(entity.getId()))
                        .filter(entity -> {
                            CachedEntityLoader<? extends CachedEntity> loader = AllEntityLoaders.getEntityLoader(entity.getClass());
                            return !loader.isFullyCacheable()
                                    && dbGuidsFilter.dbMightContainInClosedPeriod(loader, entity.getId());
                        })
                        .forEach(dbMightContainInClosedPeriod::add);
            }

            Collection<ItemSaleEvent> iseWithDiscounts = Lists.newArrayList();
            if (replicationContext.isNeedCheckIseWithDiscountsInDb()) {
                // This selects item sale events that have discount sums and a negative dish
                // amount.
                iseWithDiscounts = Stream.of(existingEntities, referencedEntities).flatMap(Collection::stream)
                        .filter(entity -> entity instanceof ItemSaleEvent)
                        .map(ise -> (ItemSaleEvent) ise)
                        .filter(ise -> ise.getDiscountSums() != null && DecimalUtils.isNotNullAndNegative(ise.getDishAmount()))
                        .collect(Collectors.toList());
            }
            // A single flagged entity or event aborts the whole import with this exception.
            if (!dbMightContainInClosedPeriod.isEmpty() || !iseWithDiscounts.isEmpty()) {
                throw new ImportEntitiesInClosedPeriodException(LOG, dbMightContainInClosedPeriod, iseWithDiscounts);
            }
        }

        // Теперь создаем хранимые данные
        return PreparedImportData.create(Iterables.concat(existingEntities, referencedEntities),
                processedDeletedEntities
        );
    }

    /**
     * Returns the cached or stored entity when there is one. When it is missing and its loader is
     * not cacheable, a bare instance is created by reflection, carrying only the deleted id. When
     * it is missing and its loader is cacheable, null is returned and the deletion is skipped.
     */
    @Nullable private CachedEntity getEntityToDelete(DeletedEntityInfo deletedEntityInfo) {
        CachedEntity entity = entityManager.get(deletedEntityInfo.getEntityType(), deletedEntityInfo.getDeletedEntityId());
        if (entity == null && !AllEntityLoaders.getEntityLoader(deletedEntityInfo.getEntityType()).isCacheable()) {
            try {
                entity = ReflectionUtil.createInstance(deletedEntityInfo.getEntityType());
                entity.setId(deletedEntityInfo.getDeletedEntityId());
            } catch (RuntimeException e) {
                // A reflection failure is rethrown with the entity's id and type added to the
                // message.
                throw RestoException.wrap(e).format("Unable to create deleted entity stub object %s of type %s",
                        deletedEntityInfo.getDeletedEntityId(),
                        deletedEntityInfo.getEntityType().getSimpleName());
            }
        }
        return entity;
    }

    /**
     * Фильтрует список referenced entities, оставляя только действительно новые сущности.
     *
     * @param entitiesExport список предзагрузок
     * @return map из id сущности -> missing reference
     */
    private Map<Guid, MissingReference> retainOnlyNewReferencedEntities(EntitiesExport<CachedEntity> entitiesExport) {
        // Walks breadth-first from the existing entities. A referenced entity is force-imported
        // when it is not the entity itself, its loader is cacheable or needs preloading, the
        // entity manager lacks it, it is not among the existing entities, and the export supplied
        // it as referenced. Each force-imported entity is queued so that its own references are
        // checked too.
        Map<Guid, MissingReference> missingReferences = new LinkedHashMap<>();
        Map<Guid, CachedEntity> onlyNewReferenced = new LinkedHashMap<>();

        Map<Guid, CachedEntity> existingEntities = entitiesExport.getExistingEntities();
        Map<Guid, CachedEntity> referencedEntities = entitiesExport.getMissingReferencedEntities();

        // Очередь проверяемых сущностей, поначалу это все existing entities
        // Рекурсивно обходим все сущности, которые необходимо фильтровать
        Queue<CachedEntity> entitiesToCheck = new ArrayDeque<>(entitiesExport.getExistingEntities().values());

        while (!entitiesToCheck.isEmpty()) {
            CachedEntity checkingEntity = entitiesToCheck.poll();
            Map<String, CachedEntity> pathToReferencedEntityMap = ForeignKeysHelper.getAllReferencedEntities(checkingEntity);
            for (Map.Entry<String, CachedEntity> entry : pathToReferencedEntityMap.entrySet()) {
                String path = entry.getKey();
                CachedEntity referencedEntity = entry.getValue();
                CachedEntityLoader<?> referencedLoader = AllEntityLoaders.getEntityLoader(referencedEntity.getClass());
                if (!referencedEntity.equals(checkingEntity)
                        && (referencedLoader.isCacheable() || referencedLoader.isPreloadRequired())
                        && !entityManager.contains(referencedEntity)
                        && !existingEntities.containsKey(referencedEntity.getId())
                        && referencedEntities.containsKey(referencedEntity.getId())
                        && !onlyNewReferenced.containsKey(referencedEntity.getId())) {
                    LOG.warn.format("Force import of '%s' referenced by '%s' via '%s' path",
                            new Object[]{referencedEntity, checkingEntity, path});
                    // Records which entity referenced the forced one and through which path; the
                    // period checks later use these records.
                    missingReferences.put(referencedEntity.getId(), new MissingReference(referencedEntity, checkingEntity, path));
                    onlyNewReferenced.put(referencedEntity.getId(), referencedEntity);
                    entitiesToCheck.add(referencedEntity);
                }
            }
        }
        for (Map.Entry<Guid, CachedEntity> entry : referencedEntities.entrySet()) {
            CachedEntity value = entry.getValue();
            // SavedImage импортируются всегда
            if (value instanceof SavedImage) {
                LOG.warn.format("Force import of '%s'", new Object[]{value});
                onlyNewReferenced.put(entry.getKey(), value);
            }
        }

        // WARN is used whenever the package carried any referenced entities; only a package with
        // none logs at DEBUG.
        Level level = (onlyNewReferenced.isEmpty() && referencedEntities.isEmpty()) ? Level.DEBUG : Level.WARN;
        if (LOG.isEnabledFor(level)) {
            LOG.log(level,
                    String.format("Importing %d existing and %d of %d referenced entities, %d total",
                            existingEntities.size(),
                            onlyNewReferenced.size(),
                            referencedEntities.size(),
                            existingEntities.size() + onlyNewReferenced.size()
                    ));
        }

        // The export's map is refilled in place rather than replaced, so every later reader of
        // this export sees only the kept entries.
        entitiesExport.getMissingReferencedEntities().clear();
        entitiesExport.getMissingReferencedEntities().putAll(onlyNewReferenced);
        // отправляем данные по тому, какие сущности были импортированы принудительно
        return missingReferences;
    }

    public ImmutableList<DataProcessor<?>> getProcessors() {
        return processors;
    }

    public Collection<ReplicationPostprocessor> getPostProcessors() {
        return postProcessors;
    }

    /**
     * A read-only view of the live map; it is empty except while importEntities is running.
     */
    @NotNull public Map<Guid, Integer> getCallCenterLastRevisionsByDepartment() {
        return Collections.unmodifiableMap(callCenterLastRevisionsByDepartment);
    }
}
