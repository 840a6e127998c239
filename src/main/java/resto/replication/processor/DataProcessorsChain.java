/*
 * Routes each entity-level replication call to the processors, from a list fixed at construction,
 * whose processing class is the entity's runtime class or one of its supertypes, calling them in
 * list order. Processors whose change id is already in the context's model change set are left out
 * of this per-entity dispatch and of the preload map. The per-type selection is cached in
 * processorsByType and the preload map is built lazily, so both reflect only the copied list. Any
 * RuntimeException or Error thrown by a processor gets extra details through
 * DataProcessorUtil.addSuppressedDetails and is rethrown, which stops the remaining processors.
 */
package resto.replication.processor;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntitiesExport;
import resto.db.hibernate.HibernateUtil;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;

/**
 * Последовательность процессоров обработки данных.
 *
 */
public class DataProcessorsChain {

    // набор подходящих процессоров для заданного типа
    @NotNull
    private final Map<Class<?>, List<DataProcessor<?>>> processorsByType = Maps.newHashMap();
    // процессоры, которым требуется предзагрузка, сгруппированные по обрабатываемому классу (заполняется лениво)
    @Nullable
    private Map<Class<?>, List<DataProcessor<?>>> processorsRequirePreload;

    /**
     * Private copy of the constructor argument; its order is the order in which processors are
     * called and their criteria are combined.
     */
    @NotNull
    private final List<DataProcessor<?>> processors;
    /**
     * Контекст, в котором выполняется репликация.
     */
    @NotNull
    private final ReplicationContext context;

    /**
     * Factory for the context-local slot under EntitiesExport.class; it yields an empty
     * AtomicReference that process() then fills with the export for the current call.
     */
    @NotNull
    private final Function<ReplicationContext, AtomicReference<EntitiesExport<CachedEntity>>> entitiesExportContext = ctx -> new AtomicReference<>();

    /**
     * Конструктор.
     *
     * @param processors набор подходящих процессоров обработки сущностей
     * @param context    контекст, в котором выполняется репликация
     */
    public DataProcessorsChain(@NotNull List<DataProcessor<?>> processors, @NotNull ReplicationContext context) {
        // Copying keeps later changes to the caller's list from altering the chain or making the
        // cached per-type lists stale.
        this.processors = Lists.newArrayList(processors);
        this.context = context;
    }

    // отбирает процессоры, применимые к заданному типу, и кэширует результат
    private <S> List<? extends DataProcessor<? super S>> getProcessorsOfType(Class<S> type) {
        // The cache is keyed by the exact class, so every subclass gets its own entry even when it
        // selects the same processors as its parent.
        List<DataProcessor<?>> result = processorsByType.get(type);
        if (result == null) {
            result = Lists.newArrayList();
            for (DataProcessor<?> processor : processors) {
                // A processor declared for a superclass is selected for all its subclasses, as
                // long as its change is not yet in the model change set.
                if (isProcessorApplicableForModelChangeSet(processor))
                    if (processor.getProcessingClass().isAssignableFrom(type))
                        result.add(processor);
            }
            // An empty result is cached too, so a type with no processors is scanned only once.
            processorsByType.put(type, result);
        }
        // The unchecked cast holds because each processor added above had a processing class
        // assignable from type.
        @SuppressWarnings("unchecked")
        List<? extends DataProcessor<? super S>> tmpResult = (List<? extends DataProcessor<? super S>>) (List<?>) result;
        return tmpResult;
    }

    /**
     * Возвращает список процессоров, которым требуется предзагрузка данных.
     *
     * @return список процессоров, которым требуется предзагрузка данных
     */
    @NotNull
    public Map<Class<?>, List<DataProcessor<?>>> getProcessorsRequirePreload() {
        // Requires the caller to be inside a RestoExecutor context before the lazy map is built or
        // read.
        RestoServiceLocator.get(RestoExecutor.class).assertInsideContext();
        // Built on the first call only; every later call returns the same map.
        if (processorsRequirePreload == null) {
            processorsRequirePreload = new HashMap<>();
            for (DataProcessor<?> processor : processors) {
                if (processor.isPreloadRequired() && isProcessorApplicableForModelChangeSet(processor)) {
                    // Groups by processing class and keeps list order within each group.
                    processorsRequirePreload.computeIfAbsent(processor.getProcessingClass(), k -> new ArrayList<>()).add(processor);
                }
            }

            // Each group and the map itself are replaced by immutable copies so callers cannot
            // change the cached result.
            ImmutableMap.Builder<Class<?>, List<DataProcessor<?>>> builder = new ImmutableMap.Builder<>();
            for (Map.Entry<Class<?>, List<DataProcessor<?>>> entry : processorsRequirePreload.entrySet()) {
                builder.put(entry.getKey(), ImmutableList.copyOf(entry.getValue()));
            }
            processorsRequirePreload = builder.build();
        }

        return processorsRequirePreload;
    }

    /**
     * A processor applies when it has no change id or its id is not yet in the model change set;
     * for example DeliveryRestrictionsCompatibilityProcessor stops being used once
     * "DeliveryRestrictionsCompatibility" is in that set.
     */
    private boolean isProcessorApplicableForModelChangeSet(DataProcessor<?> processor) {
        return processor.getChangeId() == null || !context.getModelChangeSet().contains(processor.getChangeId());
    }

    // процессоры отбираются по фактическому классу сущности
    @SuppressWarnings("unchecked")
    private <S> List<? extends DataProcessor<? super S>> getProcessorsFor(S entity) {
        // getClass gives the runtime class, so a subclass instance is matched by its own class
        // rather than the declared type.
        Class<? super S> type = (Class<? super S>) entity.getClass();
        return getProcessorsOfType(type);
    }

    /**
     * Определяет действие репликации для данной сущности.
     *
     * @param entity моментальный снимок сущности
     * @param entitiesExport выгрузка сущностей, доступная процессорам через контекст
     * @param filteredFirstLevel  переменная для логирования
     * @param filteredRestLevel  переменная для логирования
     * @param filteredOutEntitiesCount счётчики отфильтрованных сущностей, может быть null
     */
    public @NotNull EntityReplicationAction process(@NotNull CachedEntity entity
            , EntitiesExport<CachedEntity> entitiesExport
            , @NotNull RestoLoggerForLevel filteredFirstLevel
            , @NotNull RestoLoggerForLevel filteredRestLevel
            , @Nullable Map<DataProcessorActionKey, Integer> filteredOutEntitiesCount
    ) {
        // Stays REPLICATE when no processor applies to the entity's class.
        EntityReplicationAction result = EntityReplicationAction.REPLICATE;

        // Publishes the export to the context before any processor runs, so processors can reach
        // it through the context; each call overwrites the value left by the previous one.
        final AtomicReference<EntitiesExport<CachedEntity>> reference =
                context.getContextLocal(EntitiesExport.class, entitiesExportContext);
        reference.set(entitiesExport);

        // фильтр по процессорам
        for (DataProcessor<? super CachedEntity> processor : getProcessorsFor(entity)) {
            try {
                // Every processor receives the same entity object, so changes made by earlier
                // processors are visible to later ones.
                result = processor.process(entity, context);
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, processor, "process");
                throw e;
            }
            // The first action other than REPLICATE ends the chain and becomes the result.
            if (result != EntityReplicationAction.REPLICATE) {
                DataProcessorActionKey key = DataProcessorActionKey.of(processor, entity.getClass(), result);
                // Counts filterings per processor, entity class and action; Math::addExact throws
                // ArithmeticException on int overflow, and a null map gives 0, which always
                // selects the first-level logger.
                int filteredOutEntitiesSize = filteredOutEntitiesCount == null ? 0 :
                        filteredOutEntitiesCount.merge(key, 1, Math::addExact);

                // The first five filterings per key go to filteredFirstLevel and later ones to
                // filteredRestLevel; for example a count of 5 is logged at the first level and 6
                // at the rest level.
                RestoLoggerForLevel level = filteredOutEntitiesSize <= 5 ? filteredFirstLevel : filteredRestLevel;

                level.format("Entity %s[%s] was filtered out by processor %s[%s] with action type %s: %s",
                        entity.getClass().getSimpleName(), entity.getId(),
                        processor.getClass().getSimpleName(), processor.getChangeId(),
                        result,
                        entity
                );
                // останавливаем обработку остальными процессорами
                break;
            }
        }
        // Either REPLICATE or the action of the single processor that broke the loop.
        return result;
    }

    /**
     * Возвращает объединённый критерий отбора всех процессоров, применимых к данному классу.
     *
     * @param replicatedClass текущий класс обработки
     */
    public @Nullable Criterion getCriterion(Class<?> replicatedClass) {
        // Null is returned when no matching processor supplies a criterion.
        Criterion exporterCriterion = null;
        for (DataProcessor<?> processor : processors) {
            try {
                Class<?> processingClass = processor.getProcessingClass();

                // выбираются либо суперклассы либо производные классы
                if (!replicatedClass.isAssignableFrom(processingClass)
                        && !processingClass.isAssignableFrom(replicatedClass))
                    continue;

                Criterion processorCriterion = processor.getCriterion(replicatedClass, context);
                if (processorCriterion != null) {
                    if (exporterCriterion != null) {
                        // Criteria are joined by HibernateUtil.and in list order, so with three
                        // criteria A, B, C the result is and(and(A, B), C).
                        exporterCriterion = HibernateUtil.and(exporterCriterion, processorCriterion);
                    } else {
                        exporterCriterion = processorCriterion;
                    }
                }
            } catch (RuntimeException | Error e) {
                // No entity exists at this stage, so null is passed for it.
                DataProcessorUtil.addSuppressedDetails(e, null, processor, "getCriterion");
                throw e;
            }
        }
        return exporterCriterion;
    }

    /**
     * Определяет, можно ли удалить данную сущность.
     *
     * @param entity сущность
     * @param log лог для сообщения о запрете удаления
     * @return возвращает <code>true</code>, если в соответствии с текущим набором процессоров сущность
     * может быть удалена, и <code>false</code> - в противном случае.
     */
    public boolean isDeletionAllowed(@NotNull CachedEntity entity, @NotNull RestoLogger log) {
        // The first processor that refuses decides the answer; later processors are not asked.
        for (DataProcessor<? super CachedEntity> processor : getProcessorsFor(entity)) {
            try {
                boolean result = processor.isDeletionAllowed(entity, context);
                if (!result) {
                    // The debug check avoids building the message, including the entity's string
                    // form, when debug output is off.
                    if (log.isDebugEnabled()) {
                        log.debug(String.format("Deleting entity %s[%s] was forbidden by processor %s[%s]: %s",
                                entity.getClass().getSimpleName(), entity.getId(),
                                processor.getClass().getSimpleName(), processor.getChangeId(),
                                entity
                        ));
                    }
                    return false;
                }
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, processor, "isDeletionAllowed");
                throw e;
            }
        }
        // True when no processor applies or all of them allow deletion.
        return true;
    }

    /**
     * Вызывается перед сохранением или обновлением сущности.
     *
     * @param newState состояние, которое принимает сущность
     */
    public void beforeEntitySavingOrUpdating(@NotNull CachedEntity newState) {
        // Every applicable processor runs in order; an exception stops the remaining ones.
        for (DataProcessor<? super CachedEntity> processor : getProcessorsFor(newState)) {
            try {
                processor.beforeEntitySavingOrUpdating(newState, context);
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, newState, processor, "beforeEntitySavingOrUpdating");
                throw e;
            }
        }
    }

    /**
     * Вызывается после сохранения или обновления сущности
     *
     * @param savedState сохранненное состояние сущности
     */
    public void afterEntitySavedOrUpdated(@NotNull CachedEntity savedState) {
        for (DataProcessor<? super CachedEntity> processor : getProcessorsFor(savedState)) {
            try {
                processor.afterEntitySavedOrUpdated(savedState, context);
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, savedState, processor, "afterEntitySavingOrUpdating");
                throw e;
            }
        }
    }


    /**
     * Вызывается перед удалением сущности.
     * Обработка прекращается, как только один из процессоров вернёт <code>false</code>.
     *
     * @param entity удаляемая сущность
     */
    public void beforeEntityDeletion(@NotNull CachedEntity entity) {
        // After the first processor returns false the rest are skipped, and the method returns
        // normally either way.
        for (DataProcessor<? super CachedEntity> processor : getProcessorsFor(entity)) {
            try {
                boolean continueDeletion = processor.beforeEntityDeletion(entity, context);
                if (!continueDeletion) {
                    return;
                }
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, processor, "beforeEntityDeletion");
                throw e;
            }
        }
    }

    /**
     * Вызывается после удаления сущности
     *
     * @param entity удалённая сущность
     */
    public void afterEntityDeleted(@NotNull CachedEntity entity) {
        // Every applicable processor is notified in order; an exception stops the remaining ones.
        for (DataProcessor<? super CachedEntity> processor : getProcessorsFor(entity)) {
            try {
                processor.afterEntityDeleted(entity, context);
            } catch (RuntimeException | Error e) {
                DataProcessorUtil.addSuppressedDetails(e, entity, processor, "afterEntityDeleted");
                throw e;
            }
        }
    }
}
