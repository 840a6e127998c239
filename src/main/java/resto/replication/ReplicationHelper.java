/*
 * Works out which entities a replication import must load from the database before it runs, and
 * loads them. It also checks whether imported entities already exist in a closed period, and
 * reruns the import after loading or checking. getAllClassesToPreload and getPreloadEntities
 * decide what to load. callAndTryPreloadIfNeeded and callAndCheckInDbIfNeeded wrap the import
 * action and rerun it once after ReplicationPreloadRequiredException or
 * ImportEntitiesInClosedPeriodException. In between, loadEntitiesFromDb, checkEntitiesInDb and
 * addDeletedEntitiesIfNeeded query the database inside HibernateSession.exec.
 * injectEntitiesToContext then copies loaded state into the conversion context's placeholder
 * instances.
 */
package resto.replication;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.hibernate.ObjectNotFoundException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.brand.out.BrandInfo;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.TypesUtil;
import resto.db.UpdatableConversionContext;
import resto.db.filter.DbGuidsFilter;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.PropertyUtil;
import resto.db.hibernate.TypedCriteria;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.front.order.discount.ItemSaleEventDiscount;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.conversion.ModelChangeAdapter;
import resto.replication.processor.DataProcessor;
import resto.replication.processor.DataProcessorsChain;
import resto.rpc.NotTransacted;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.Pair;
import resto.utils.collect.IdentityHashSet;
import resto.utils.log4j.LoggingMultiMap;
import resto.utils.log4j.RestoLogger;
import resto.utils.log4j.RestoLoggerForLevel;
import resto.utils.profiling.Profiler;
import resto.utils.reflect.ReflectionUtil;

/**
 * Replication helpers for data load & processing from DB.
 */
public class ReplicationHelper {
    /**
     * Shared by all static methods; several debug/trace messages are built only after checking the
     * level, to avoid formatting cost.
     */
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Per-class threshold on the count returned by LoggingMultiMap.put: below it, missing or found
     * referenced entities are logged at error/debug, from it on only at trace.
     */
    private static final int MAX_SPAM_COUNT = 5;
    /**
     * Limit for failed loads before loadEntitiesFromDbInternal stops the loop, and the maximum
     * number of example lines in its exception message.
     */
    private static final int MAX_LINES_COUNT = 20;

    /**
     * Вычисление требуемых для подгрузки из БД сущностей.
     * 1. неинициализированные сущности, отсутствующие в EntityManager, если их загрузчик требует предварительной загрузки;
     * 2. созданные сущности, отсутствующие в EntityManager, если их загрузчик требует предварительной загрузки
     *    и имя их класса входит в classesToPreload.
     *
     * @param conversionContext контекст конвертации
     * @param classesToPreload  имена классов, сущности которых требуется подгрузить
     * @return сущности, подлежащие загрузке
     */
    @UsesDB
    public static @NotNull
    Set<CachedEntity> getPreloadEntities(@NotNull UpdatableConversionContext conversionContext, @NotNull Set<String> classesToPreload) {
        // Entities already held by the EntityManager are skipped in both passes below, since they
        // need no database load.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Caches isPreloadRequired per data class so the loader is asked once per class, not once
        // per entity.
        Map<Class<CachedEntity>, Boolean> preloadRequiredCached = new HashMap<>();
        Map<Class<CachedEntity>, Collection<CachedEntity>> uninitializedEntitiesByClass = new HashMap<>();
        // Uninitialized entities are included whenever their loader requires preload, regardless
        // of classesToPreload.
        conversionContext.getUninitializedEntities()
                .stream()
                .filter(entity ->
                        !em.contains(entity) &&
                                preloadRequiredCached.computeIfAbsent(
                                        TypesUtil.getDataClass(entity),
                                        cls -> AllEntityLoaders.getEntityLoader(cls).isPreloadRequired()))
                .forEach(entity ->
                        uninitializedEntitiesByClass.computeIfAbsent(
                                TypesUtil.getDataClass(entity), cls -> new ArrayList<>())
                                .add(entity));

        // Kept apart from preloadRequiredCached because the decision for created entities also
        // depends on classesToPreload, so the cached booleans differ for the same class.
        Map<Class<CachedEntity>, Boolean> preloadRequiredNotCached = new HashMap<>();
        Map<Class<CachedEntity>, Collection<CachedEntity>> createdEntitiesByClass = new HashMap<>();
        // Created entities are included only when their loader requires preload and their class
        // simple name is in classesToPreload.
        conversionContext.getCreatedEntities()
                .stream()
                .filter(entity ->
                        !em.contains(entity) &&
                                preloadRequiredNotCached.computeIfAbsent(
                                        TypesUtil.getDataClass(entity),
                                        cls -> AllEntityLoaders.getEntityLoader(cls).isPreloadRequired() &&
                                                classesToPreload.contains(cls.getSimpleName())))
                .forEach(entity ->
                        createdEntitiesByClass.computeIfAbsent(
                                TypesUtil.getDataClass(entity), cls -> new ArrayList<>())
                                .add(entity));

        // Identity-based set, so an instance in both groups is held once. For example, 3
        // uninitialized plus 4 created entities, one of them the same instance, give size 6.
        Set<CachedEntity> preloadEntities = new IdentityHashSet<>();

        uninitializedEntitiesByClass.values().forEach(preloadEntities::addAll);
        // Taken before created entities are added, so the two totals can be told apart for
        // logging.
        int uninitializedEntitiesByClassTotal = preloadEntities.size();

        createdEntitiesByClass.values().forEach(preloadEntities::addAll);
        // Counts only the newly added instances; in the example above, 6 - 3 = 3 created.
        int createdEntitiesByClassTotal = preloadEntities.size() - uninitializedEntitiesByClassTotal;

        // An empty result is a normal case; it is logged at trace only, and the empty set is still
        // returned.
        if (preloadEntities.isEmpty()) {
            LOG.trace("Loading from DB: no non-cached entities to preload, skipping force load");
        } else if (LOG.isDebugEnabled()) {
            LOG.debug.format("Loading from DB: %d uninitialized: %s, %d preload required: %s",
                    uninitializedEntitiesByClassTotal,
                    formatCounts(uninitializedEntitiesByClass),
                    createdEntitiesByClassTotal,
                    formatCounts(createdEntitiesByClass));
        }

        return preloadEntities;
    }

    /**
     * Определяет типы, требующие принудительной подгрузки всех сущностей
     *
     * @param processorsChain цепочка обработчиков контекстных данных
     * @param logMessages     сообщения для логирования
     * @return имена требующих подгрузки сущностей
     */
    static @NotNull
    Set<String> getAllClassesToPreload(@NotNull DataProcessorsChain processorsChain, @NotNull Set<String> modelChangeSet, @NotNull Map<String, List<String>> logMessages) {
        // The result is a LinkedHashSet so class names keep insertion order: menu document, forced
        // classes, processors, then adapters. logMessages collects the reasons per class name.
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

        Set<String> classesToPreload = new LinkedHashSet<>();

        // A non-negative offset (0 or more) always adds TreeMenuChangeDocument. A negative value,
        // e.g. -1, leaves it out.
        final int menuChangeDocumentLoadDaysOffset = restoProperties.getMenuChangeDocumentLoadDaysOffset();
        // Checked before the general preload switch, so this class is preloaded even when
        // replication entities preload is disabled.
        if (menuChangeDocumentLoadDaysOffset >= 0) {
            String className = TreeMenuChangeDocument.class.getSimpleName();
            classesToPreload.add(className);
            logMessages.computeIfAbsent(className, key -> new ArrayList<>()).add(String.format(
                    "Preload of all encountered entities of class '%s' was forced by server settings: " +
                            "menu-change-document-load-days-offset=%d",
                    className, menuChangeDocumentLoadDaysOffset));
        }

        // With preload disabled, only the menu document class (if added above) is returned;
        // forced, processor and adapter sources are ignored.
        if (!restoProperties.isReplicationEntitiesPreloadEnabled()) {
            return classesToPreload;
        }

        // Every forced class gets the same message, showing the whole forced list joined with ",
        // ".
        Set<String> classesToForcedPreload = restoProperties.getReplicationEntitiesPreloadForced();
        for (String cls : classesToForcedPreload) {
            logMessages.computeIfAbsent(cls, key -> new ArrayList<>()).add(String.format(
                    "Preload of all encountered entities of class '%s' was forced by server settings: " +
                            "replication-entities-preload-enabled=%s",
                    cls, String.join(", ", classesToForcedPreload)));
        }
        classesToPreload.addAll(classesToForcedPreload);

        // Keys are classes requested by processors in the chain; one log line is added per
        // requesting processor, and the class is added once.
        Map<Class<?>, List<DataProcessor<?>>> classesToPreloadFromProcessors =
                processorsChain.getProcessorsRequirePreload();
        for (Map.Entry<Class<?>, List<DataProcessor<?>>> entry : classesToPreloadFromProcessors.entrySet()) {
            String classToPreload = entry.getKey().getSimpleName();
            List<DataProcessor<?>> processors = entry.getValue();
            for (DataProcessor<?> processor : processors) {
                logMessages.computeIfAbsent(classToPreload, key -> new ArrayList<>()).add(String.format(
                        "Preload of all encountered entities of class '%s' was requested by processor %s[%s]",
                        classToPreload,
                        processor.getClass().getSimpleName(), processor.getChangeId()));
            }
            classesToPreload.add(classToPreload);
        }

        // Adapter requests depend on the incoming modelChangeSet and are already keyed by class
        // simple name.
        Map<String, List<ModelChangeAdapter>> classesToPreloadFromAdapters = RestoServiceLocator.get(DataReplicator.class).getReplicationModelAdapter().getClassesToPreload(modelChangeSet);
        for (Map.Entry<String, List<ModelChangeAdapter>> entry : classesToPreloadFromAdapters.entrySet()) {
            String classToPreload = entry.getKey();
            List<ModelChangeAdapter> adapters = entry.getValue();
            for (ModelChangeAdapter adapter : adapters) {
                logMessages.computeIfAbsent(classToPreload, key -> new ArrayList<>()).add(String.format(
                        "Preload of all encountered entities of class '%s' was requested by adapter %s[%s]",
                        classToPreload,
                        adapter.getClass().getSimpleName(), adapter.getChangeId()));
            }
            classesToPreload.add(classToPreload);
        }
        return classesToPreload;
    }

    /**
     * Builds text like "[TreeMenuChangeDocument x 3]" from each class's collection size. Entry
     * order follows the map's iteration order, which is unordered for the HashMaps passed in here.
     */
    private static String formatCounts(@NotNull Map<Class<CachedEntity>, ? extends Collection<?>> entitiesByClass) {
        return entitiesByClass
                .entrySet()
                .stream()
                .map(entry -> String.format("%s x %d", entry.getKey().getSimpleName(), entry.getValue().size()))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Wraps the Runnable as a Supplier returning 0, so both entry points share the same preload
     * and closed-period retry logic.
     */
    public static void runAndTryPreloadIfNeeded(ReplicationResult result, Runnable mainAction) {
        callAndTryPreloadIfNeeded(result, () -> {
            mainAction.run();
            return 0;
        });
    }

    /**
     * Clears loaded entities first, so a run without preload never sees entities left from an
     * earlier call. On ReplicationPreloadRequiredException it loads the entities named by the
     * exception, stores them in the result and runs the action once more. A second preload
     * exception is not caught and propagates.
     */
    public static @Nullable <T> T callAndTryPreloadIfNeeded(ReplicationResult result, Supplier<T> action) {
        try {
            result.setLoadedEntities(null);
            return callAndCheckInDbIfNeeded(result, action);
        } catch (ReplicationPreloadRequiredException e) {
            // Loading may throw RestoException when referenced entities are missing from the
            // database; then no rerun happens.
            result.setLoadedEntities(Objects.requireNonNull(loadEntitiesFromDb(e)));
            LOG.debug.format("Restarting replication import after entities preload: %s", e.getMessage());
            return callAndCheckInDbIfNeeded(result, action);
        }
    }

    /**
     * Runs the action. On ImportEntitiesInClosedPeriodException it checks the suspect entities in
     * the database, collects discounts to delete, marks the result and reruns once. A repeated
     * exception from the rerun propagates.
     */
    public static @Nullable <T> T callAndCheckInDbIfNeeded(ReplicationResult result, Supplier<T> action) {
        try {
            return action.get();
        } catch (ImportEntitiesInClosedPeriodException e) {
            // Throws DisplayableException if any suspect entity is found in the database, so the
            // rerun below happens only when none exists.
            checkEntitiesInDb(e.getDbMightContainInClosedPeriod());
            // Runs only after the check passed, so discounts are collected only for imports that
            // will be retried.
            addDeletedEntitiesIfNeeded(result, e);
            LOG.debug.format(e, "Restarting replication import after entities id check in DB");
            // Set before the rerun so the action can tell that the database check was already done
            // for this result.
            result.setAlreadyCheckedEntitiesInDb(true);
            return action.get();
        }
    }

    /**
     * Возвращает загруженные объекты, требующиеся для дальнейшей обработки.
     *
     * @param e провоцирующее ошибку исключение
     */
    public static Map<Guid, CachedEntity> loadEntitiesFromDb(ReplicationPreloadRequiredException e) {
        // Delegates with the entity sets carried by the exception: the ones to load and the subset
        // that were missing from the import data.
        return loadEntitiesFromDb(e.getPreloadEntities(), e.getUninitializedEntities());
    }


    /**
     * Проверка и загрузка сущностей. Возвращает Guid -> CachedEntity все найденные в БД (@see @loadEntitiesFromDb(...)).
     *
     * @param preloadEntities       сущности /типы которых требуется загрузить/ и проверить наличие в БД перед вставкой
     * @param uninitializedEntities сущности требуемые для построения графа, но отсутствующие в полученных данных
     * @throws RestoException если часть сущностей не удалось загрузить из БД
     */
    @NotTransacted
    private static Map<Guid, CachedEntity> loadEntitiesFromDb(@NotNull Collection<CachedEntity> preloadEntities, @NotNull Set<CachedEntity> uninitializedEntities) {
        // The counts in the profiler name make timings comparable between calls of different
        // sizes.
        String profilerName = String.format("ReplicationHelper.loadEntitiesFromDb(%d, %d)", preloadEntities.size(), uninitializedEntities.size());
        LOG.debug.format("Processing '%s'", profilerName);

        final Profiler profiler = new Profiler(profilerName);
        final long start = profiler.begin();
        try {
            // The load runs inside HibernateSession.exec; the profiler is closed in finally, so
            // time is recorded even when loading throws.
            return HibernateSession.exec(() -> loadEntitiesFromDbInternal(preloadEntities, uninitializedEntities));
        } finally {
            profiler.end(start);
        }
    }

    @UsesDB
    private static @NotNull Map<Guid, CachedEntity> loadEntitiesFromDbInternal(@NotNull Collection<CachedEntity> preloadEntities, @NotNull Set<CachedEntity> uninitializedEntities) {
        // Keyed by the loaded entity's id; insertion order follows preloadEntities.
        final Map<Guid, CachedEntity> loadedEntities = new LinkedHashMap<>();

        // These four multimaps only feed the debug summary. Found entries hold the loaded
        // instance, not-found entries hold the requested one.
        final Multimap<Class<?>, CachedEntity> uninitializedFound = ArrayListMultimap.create();
        final Multimap<Class<?>, CachedEntity> uninitializedNotFound = ArrayListMultimap.create();
        final Multimap<Class<?>, CachedEntity> backupsFound = ArrayListMultimap.create();
        final Multimap<Class<?>, CachedEntity> backupsNotFound = ArrayListMultimap.create();

        // TreeSet.add returns false for a repeated class, so the warning below is logged once per
        // class.
        final Set<String> badClasses = new TreeSet<>();

        // Keeps the last ObjectNotFoundException seen; it becomes the cause of the thrown
        // RestoException.
        ObjectNotFoundException cause = null;
        // Keyed by exception message. putIfAbsent keeps the first entity per distinct message, and
        // the TreeMap sorts the messages for the report.
        final Map<String, CachedEntity> failedToLoadExamples = new TreeMap<>();
        final LoggingMultiMap<String, CachedEntity> failedToLoad = new LoggingMultiMap<>();

        final LoggingMultiMap<String, CachedEntity> notFoundInDb = new LoggingMultiMap<>();
        final LoggingMultiMap<String, CachedEntity> foundInDb = new LoggingMultiMap<>();

        // Each entity is either referenced-but-missing (in uninitializedEntities) or a "backup"
        // present in the import data whose database state is loaded for comparison.
        for (CachedEntity entity : preloadEntities) {
            Class<CachedEntity> dataClass = TypesUtil.getDataClass(entity);
            final String entityClassName = dataClass.getSimpleName();
            final Guid entityId = entity.getId();

            LOG.trace.format("Loading %s[%s]", entityClassName, entityId);

            CachedEntityLoader<CachedEntity> loader = AllEntityLoaders.getEntityLoader(dataClass);
            // Cacheable classes that do not require preload are skipped and never reach
            // loadedEntities.
            if (loader.isCacheable() && !loader.isPreloadRequired()) {
                // Should have been checked before
                if (badClasses.add(entityClassName)) {
                    LOG.warn.format("Preloading of cached entity of %s is not allowed: %s", dataClass, entity);
                }
                continue;
            }

            CachedEntity loadedEntity;
            try {
                // A missing referenced row makes the loader throw ObjectNotFoundException;
                // loadedEntity then stays null and the entity is still classified below.
                loadedEntity = loader.get(dataClass, entityId);
            } catch (ObjectNotFoundException e) {
                loadedEntity = null;
                cause = e;

                // Here we potentially fill the whole memory of the JVM,
                // so we collect certain amount of examples and give up
                failedToLoadExamples.putIfAbsent(e.getMessage(), entity);
                // Stores the failure under its class name and returns a count used to cap the
                // loop.
                int count = failedToLoad.put(entityClassName, entity);

                // When the count reaches 20 the loop stops, leaving the rest of preloadEntities
                // unprocessed. The non-empty failedToLoad then forces the exception at the end.
                if (count >= MAX_LINES_COUNT) {
                    LOG.error.format(e, "Too many errors: Referenced entity not found when loading %s[%s]",
                            entityClassName, entityId);
                    break;
                } else {
                    LOG.error.format(e, "Referenced entity not found when loading %s[%s]",
                            entityClassName, entityId);
                }
            }

            // Membership decides how a null load is treated. For a referenced entity it is logged
            // as an error; for a backup it just means the entity is new.
            if (uninitializedEntities.contains(entity)) {
                if (loadedEntity == null) {
                    uninitializedNotFound.put(dataClass, entity);

                    int count = notFoundInDb.put(entityClassName, entity);
                    // For example, counts 1 to 4 log at error, and count 5 onward drops to trace
                    // to limit log spam.
                    RestoLoggerForLevel loggerForLevel = count < MAX_SPAM_COUNT ? LOG.error : LOG.trace;
                    loggerForLevel.format(
                            "Non-cached entity %s[%s] referenced but missed in import data and not found in database!",
                            entityClassName, entityId);
                } else {
                    uninitializedFound.put(dataClass, loadedEntity);

                    int count = foundInDb.put(entityClassName, entity);
                    RestoLoggerForLevel loggerForLevel = count < MAX_SPAM_COUNT ? LOG.debug : LOG.trace;
                    loggerForLevel.format("Non-cached entity %s[%s] referenced but missed in import data; original state loaded from database: %s",
                            entityClassName, entityId, loadedEntity);

                    // Only loaded entities are returned; referenced entities not found in the
                    // database are only logged and counted.
                    loadedEntities.put(loadedEntity.getId(), loadedEntity);
                }
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace.format("Entity %s[%s] present in import data; original state loaded from database: %s",
                            entityClassName, entityId, loadedEntity);
                }
                // A null load here means the imported entity does not exist in the database yet.
                if (loadedEntity == null) {
                    backupsNotFound.put(dataClass, entity);
                } else {
                    backupsFound.put(dataClass, loadedEntity);
                    loadedEntities.put(loadedEntity.getId(), loadedEntity);
                }
            }
        }

        // "succeeded"/"failed" reflects failedToLoad only; keys().entrySet() prints per-class
        // counts.
        if (LOG.isDebugEnabled()) {
            LOG.debug.format("Loading from DB completed (%s): " +
                    "requested %d entities include: " +
                    "%d backups found: %s, %d backups not found (new entities): %s, " +
                    "%d referenced: %s, %d referenced not found: %s",
                    failedToLoad.getMap().isEmpty() ? "succeeded" : "failed",
                    preloadEntities.size(),
                    backupsFound.size(), backupsFound.keys().entrySet(),
                    backupsNotFound.size(), backupsNotFound.keys().entrySet(),
                    uninitializedFound.size(), uninitializedFound.keys().entrySet(),
                    uninitializedNotFound.size(), uninitializedNotFound.keys().entrySet());
        }

        // The map is returned only when no ObjectNotFoundException occurred; any failure leads to
        // the exception below.
        if (failedToLoad.getMap().isEmpty() && failedToLoadExamples.isEmpty()) {
            return loadedEntities;
        }

        // The message gives per-class failure counts and up to 20 distinct example messages. For
        // example, 25 distinct messages give "20 of 25 errors shown".
        throw RestoException.wrap(cause)
                .format("Failed to load from DB: %s (max %d per class), %d of %d errors shown:%n%s",
                        EntityUtil.formatEntitiesCounts(failedToLoad.getMap()),
                        MAX_LINES_COUNT,
                        Math.min(MAX_LINES_COUNT, failedToLoadExamples.size()),
                        failedToLoadExamples.size(),
                        failedToLoadExamples.entrySet()
                                .stream()
                                .limit(MAX_LINES_COUNT)
                                .map(entry -> String.format("%s[%s]: %s",
                                        entry.getValue().getClass().getSimpleName(),
                                        entry.getValue().getId(),
                                        entry.getKey()))
                                .collect(Collectors.joining(System.lineSeparator())));
    }

    /**
     * Проверка сущностей, которые потенциально могут существовать в БД в закрытом периоде.
     *
     * @param mightExistInClosedPeriod полученные в пакете сущности, которые потенциально могут существовать в БД;
     * @throws DisplayableException если в БД для сущностей производится редактирование данных в закрытом периоде
     */
    @NotTransacted
    public static void checkEntitiesInDb(Collection<CachedEntity> mightExistInClosedPeriod) {
        // Any non-empty result from the database lookup is treated as editing in a closed period
        // and rejected as a whole batch.
        final String profilerName = String.format("ReplicationHelper.checkEntitiesInDb(%d)", mightExistInClosedPeriod.size());
        LOG.debug.format("Processing '%s'", profilerName);

        final Profiler profiler = new Profiler(profilerName);
        final long start = profiler.begin();
        final Map<CachedEntity, CachedEntity> importingExistingMap;
        try {
            // Uses the public single-argument overload. It maps each imported entity to its
            // database state, or to null when the row exists but failed to load, and counts both
            // as existing.
            importingExistingMap = HibernateSession.exec(() -> loadEntitiesFromDb(mightExistInClosedPeriod));
        } finally {
            profiler.end(start);
        }

        // An empty map means none of the suspect entities exist in the database, so the method
        // returns normally.
        if (!importingExistingMap.isEmpty()) {
            // The first part of the pair goes into the user-facing text, the second into the log
            // text.
            final Pair<String, String> displayableLogsPair = ImportEntitiesInClosedPeriodException.buildMessagePair(importingExistingMap);

            final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            final String startDate = DateUtils.DATETIME_FORMAT.format(entityManager.getPeriodStartDate());
            // The edition shown in both messages depends on whether this server runs as a chain.
            final String edition = ServerInstance.isChain() ? BrandInfo.CHAIN_APP_WIN : BrandInfo.OFFICE_APP_WIN;
            String header = LocalizationUtil.getMessage(RestoServerErrors.Replication_importing_entities_in_closed_period_header, edition, startDate);

            // The user sees the localized header with edition and period start date; the technical
            // log text is carried by the wrapped RestoException.
            final String displayable = header + '\n' + displayableLogsPair.getFirstStrict();
            final String logs = String.format("Importing entities in closed period %s, period start date: %s",
                    edition, startDate) + '\n' + displayableLogsPair.getSecondStrict();

            throw new DisplayableException(displayable, new RestoException(logs));
        }
    }

    @NotTransacted
    private static void addDeletedEntitiesIfNeeded(@NotNull ReplicationResult result, @NotNull ImportEntitiesInClosedPeriodException e) {
        // The existing comment covers this return; in that case nothing is added to the result and
        // no query runs.
        if (e.getIseWithDiscounts().isEmpty()) {
            // нет проводок со скидками, которым требуется удалить скидку
            return;
        }
        final String profilerName = String.format("ReplicationHelper.checkItemSaleEventDiscountInDb(%d)", e.getIseWithDiscounts().size());
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Processing '%s'", profilerName));
        }

        final Profiler profiler = new Profiler(profilerName);
        // Discounts are looked up by the ids of the item sale events carried by the exception.
        final List<Guid> ids = EntityUtil.getEntitiesIds(e.getIseWithDiscounts());

        final long start = profiler.begin();
        final List<ItemSaleEventDiscount> allDiscountsToDelete;
        try {
            // PropertyUtil.split1 runs the criteria query for each idsPart of the id list and
            // supplies the combined list, all within one HibernateSession.exec call.
            allDiscountsToDelete = HibernateSession.exec(
                    () -> PropertyUtil.split1(
                            ids,
                            idsPart -> TypedCriteria.forClass(ItemSaleEventDiscount.class)
                                    .add(ItemSaleEventDiscount.ISE.isIn(idsPart))
                                    .list()));
        } finally {
            profiler.end(start);
        }

        // The found discounts are added to the result's deletions, so they are removed along with
        // the retried import.
        result.addAdditionalDeletedEntities(allDiscountsToDelete);
    }

    /**
     * Проверка сущностей, которые потенциально могут существовать в БД.
     *
     * @param entitiesMightBeInDb полученные в пакете сущности, которые потенциально могут существовать в БД;
     * @return найденные в БД сущности пакета и их загруженное состояние
     */
    @UsesDB
    public static Map<CachedEntity, CachedEntity> loadEntitiesFromDb(@NotNull Collection<CachedEntity> entitiesMightBeInDb) {
        // Linked map, so results keep the sorted load order. A null value marks an entity that
        // exists but whose state could not be loaded.
        final Map<CachedEntity, CachedEntity> importingExistingMap = Maps.newLinkedHashMap();
        final Collection<CachedEntity> notFound = new ArrayList<>();

        // Copied because the incoming collection may not be sortable in place.
        final List<CachedEntity> entitiesMightBeInDbSorted = new ArrayList<>(entitiesMightBeInDb);
        // Sorts by runtime class simple name so loads and trace lines are grouped by class;
        // List.sort is stable, so order within a class is kept.
        entitiesMightBeInDbSorted.sort(Comparator.comparing(c -> c.getClass().getSimpleName()));
        for (CachedEntity importingEntity : entitiesMightBeInDbSorted) {
            Class<CachedEntity> dataClass = TypesUtil.getDataClass(importingEntity);

            if (LOG.isTraceEnabled()) {
                LOG.trace.format("Loading %s[%s]", dataClass.getSimpleName(), importingEntity.getId());
            }

            CachedEntityLoader<CachedEntity> loader = AllEntityLoaders.getEntityLoader(dataClass);
            // Non-cacheable entities are only warned about and end up neither in the result nor in
            // notFound.
            if (!loader.isCacheable()) {
                LOG.warn.format("Checking of non cached entity of %s is not allowed: %s", dataClass, importingEntity);
            } else {
                try {
                    CachedEntity loadedEntity = loader.get(dataClass, importingEntity.getId());
                    // A null result from the loader means the id is not in the database, so the
                    // entity is treated as new.
                    if (loadedEntity == null) {
                        notFound.add(importingEntity);
                    } else {
                        importingExistingMap.put(importingEntity, loadedEntity);
                    }
                } catch (ObjectNotFoundException e) {
                    // The entity still counts as existing (value null), which makes
                    // checkEntitiesInDb reject the batch.
                    LOG.warn.format(e, "Referenced entity not found when loading %s[%s]", dataClass.getSimpleName(), importingEntity.getId());

                    // Сущность считается существующей в БД, но её загруженное состояние недоступно
                    importingExistingMap.put(importingEntity, null);
                }
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug.format("Loading from DB completed: " +
                    "requested %d cached entities include: " +
                    "%d found, %d not found (new entities)",
                    entitiesMightBeInDb.size(),
                    importingExistingMap.size(),
                    notFound.size());
        }

        // Ids checked and not found are passed to DbGuidsFilter as false positives.
        RestoServiceLocator.get(DbGuidsFilter.class).addFalsePositiveGuids(notFound);

        return importingExistingMap;
    }

    /**
     * Актуализация экземпляров сущностей в контексте конвертации на основе загруженных данных из БД.
     *
     * @param conversionContext контекст конвертации
     * @param loadedEntities    сущности, загруженные ранее из БД
     */
    public static void injectEntitiesToContext(@NotNull UpdatableConversionContext conversionContext, @NotNull Map<Guid, CachedEntity> loadedEntities) {
        // Iterates a snapshot, so changes that onInitialized may make to the context's collection
        // do not affect the loop.
        final List<CachedEntity> uninitializedEntities = new ArrayList<>(conversionContext.getUninitializedEntities());
        for (CachedEntity entity : uninitializedEntities) {
            // Matches by id, since loadedEntities is keyed by the loaded instance's id; entities
            // with no loaded state stay uninitialized.
            if (loadedEntities.containsKey(entity.getId())) {
                // Copies the loaded state into the existing placeholder instead of replacing it,
                // so other objects that already reference this instance see the loaded data.
                ReflectionUtil.unsafeDeepCopy(
                        loadedEntities.get(entity.getId()),
                        entity);
                // Called only after the copy, so the context is notified about an already filled
                // entity.
                conversionContext.onInitialized(entity);
            }
        }
    }
}
