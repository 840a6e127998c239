/*
 * Keeps persisted entities ordered by revision and builds revision-based updates that clients poll
 * for. initialize must run first: it fills the committed cache from stored entities sorted by
 * revision, and also the flushed cache when flushed updates go to front clients, or else starts
 * both caches empty at the max committed revision. It then subscribes a commit listener that feeds
 * the committed cache and drops stale XML, plus flush-timer listeners that feed the flushed cache
 * and the per-class last revisions. getUpdate picks a cache, decides between a full and an
 * incremental update, and lets createEntitiesUpdate turn entities into raw or XML items plus older
 * deletions. waitForData blocks on entityChangeLock, which the commit listener notifies.
 */
package resto.back.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.RestoException;
import resto.config.ServerComponent;
import resto.core.RestoCoreProperties;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.core.RuntimeManager;
import resto.core.SystemEnvironment;
import resto.customization.EditionInfoProvider;
import resto.db.AbstractObjectEventListener;
import resto.db.AsyncEntityManager;
import resto.db.CachedEntity;
import resto.db.EntitiesFlushTask;
import resto.db.EntitiesFlushTimer;
import resto.db.EntitiesUpdateItem;
import resto.db.EntityManager;
import resto.db.FlushTaskListener;
import resto.db.Guid;
import resto.db.OptionalXmlCache;
import resto.db.PersistedEntity;
import resto.db.Transactional;
import resto.db.TypesUtil;
import resto.db.XMLConverter;
import resto.db.XmlCache;
import resto.db.XmlCacheHolder;
import resto.db.metadata.ClassResolver;
import resto.db.revisions.RevisionManager;
import resto.replication.Replicatable;
import resto.utils.Timeout;
import resto.utils.log4j.RestoLogger;

/**
 * Клиентский менеджер, следит за обновлениями на сервере и предоставляет их клиентам
 */
public class AemUpdateManager extends UpdateManager implements ServerComponent {
    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Время ожидания изменения между проверками, в течение которого блокируется нить
     */
    private static final long MAX_SLEEP_MS = 1000;//millis

    /**
     * Used to load all entities at start, to receive commit events, to detect deletions by a
     * missing get result, and to refresh the revision after each built update.
     */
    protected final AsyncEntityManager em;

    /**
     * Supplies the max committed revision, which becomes the start revision of empty caches and
     * the upper bound in the consistency check of getUpdate.
     */
    protected final RevisionManager revisionManager;

    /**
     * Taken from the service locator rather than the constructor; it gives the last flushed
     * revision and delivers flush tasks to both flush listeners.
     */
    protected final EntitiesFlushTimer flushTimer;

    /**
     * Объект блокировки при изменении разрешённых для передачи клиентам данных
     */
    protected final Object entityChangeLock = new Object();

    /**
     * Кеш данных для обновлений, в порядке добавления/обновления
     */
    protected RevisionedPersistedEntities entitiesByRevisionCache;

    /**
     * Holds deletions that the caches cannot show. Every update appends getDeleted(fromRevision),
     * and its start revision raises the full-update threshold unless a full refresh after restart
     * is configured.
     */
    private final OldDeletedEntities oldDeletedEntities = new OldDeletedEntities();

    /**
     * Кеш с разрешённым для отправки клиентам набором данных.
     * Для того, чтобы не отображать клиентам данные, которые ещё не записаны в БД, но уже находятся в кеше,
     * пометим какие данные были записаны ({@link #flushTimer}). Остальные - исключим.
     */
    protected RevisionedPersistedEntities flushedEntitiesCache;

    /**
     * Ревизии последнего обновления каждого класса из кэша.
     */
    protected EntityLastRevisions flushedLastRevisions;

    /**
     * Кэш представлений обновлений в виде строк xml
     */
    private volatile XmlCache<PersistedEntity> xmlCache;

    /**
     * Флаг использовать ли сущности "напрямую", с помощью {@link EntitiesUpdateItem#newRawItem}
     */
    private boolean rawEntitiesUpdateAllowed;

    /**
     * Both caches get the same capacity here; initialize replaces them with empty ones when a full
     * client refresh after restart is configured.
     */
    @VisibleForTesting
    public AemUpdateManager(AsyncEntityManager asyncManager, Context context,
                            boolean rawEntitiesUpdateAllowed, int maxRevisionsToRemember, RevisionManager revisionManager) {
        super(context);

        em = asyncManager;
        this.revisionManager = revisionManager;
        flushTimer = RestoServiceLocator.get(EntitiesFlushTimer.class);
        entitiesByRevisionCache = new RevisionedPersistedEntities(maxRevisionsToRemember);
        flushedEntitiesCache = new RevisionedPersistedEntities(maxRevisionsToRemember);

        this.rawEntitiesUpdateAllowed = rawEntitiesUpdateAllowed;
        xmlCache = new OptionalXmlCache<>(RestoServiceLocator.get(XmlCacheHolder.class), XMLConverter.INSTANCE);

        LOG.info(String.format("Instantiated %s with max revisions to store in cache equal to %s", toString(), maxRevisionsToRemember));
    }

    /**
     * Production wiring: the Context is the method reference Context::getIncludedTypes, and cache
     * capacity and the raw flag come from the properties.
     */
    public AemUpdateManager(AsyncEntityManager asyncManager, RestoCoreProperties properties, RevisionManager revisionManager) {
        this(
                asyncManager,
                Context::getIncludedTypes,
                properties.isRawEntitiesUpdateAllowed(),
                properties.getEntitiesMaxCachedRevisions(),
                revisionManager
        );
    }

    /**
     * Заполняет кеши ревизий (или создаёт пустые, если после рестарта требуется полное обновление клиентов)
     * и подписывается на фиксацию транзакций и на запись изменений в БД.
     * @see #getUpdate
     */
    @Override
    public void initialize() {
        final RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.assertInsideContext();

        final boolean sendFlushedUpdateToFront = isSendFlushedUpdateToFront();
        int startRevision = revisionManager.getMaxCommittedRevision();
        // Capacity is read before the caches may be replaced, so the new caches keep the same
        // limit.
        int revisionsToRemember = entitiesByRevisionCache.getMaxRevisionsToRemember();

        if (!isFullClientCacheUpdateAfterRestart()) {
            // загружаем все PersistedEntity в порядке ревизий
            final List<PersistedEntity> allPersistedEntities = em.getAllCopy(PersistedEntity.class);
            // Sorting makes entities enter the caches in ascending revision order, the same order
            // in which commits add them at runtime.
            allPersistedEntities.sort(Replicatable.REVISION_COMPARATOR);

            for (PersistedEntity persistedEntity : allPersistedEntities) {
                // Only negative revisions are skipped with a warning; revision 0 is kept.
                if (persistedEntity.getRevision() >= 0) {
                    entitiesByRevisionCache.put(persistedEntity);
                    // Everything read from storage counts as already written, so the flushed cache
                    // gets the same entities when flushed updates to front are enabled.
                    if (sendFlushedUpdateToFront) {
                        flushedEntitiesCache.put(persistedEntity);
                    }
                } else {
                    LOG.warn.format("Skip load of entity with negative revision: %s", persistedEntity);
                }
            }

            // The lower start revision is used so that deletions cover whichever cache reaches
            // further back; for example, a committed start of 120 and a flushed start of 100 load
            // deletions from 100.
            final int firstRevisionAllowed = Math.min(entitiesByRevisionCache.getStartRevision(), flushedEntitiesCache.getStartRevision());
            oldDeletedEntities.load(firstRevisionAllowed);
        } else {
            // Both caches start at the max committed revision, so getUpdate sends a full update to
            // any client with an older revision, because fromRevision is then below startRevision.
            entitiesByRevisionCache = new RevisionedPersistedEntities(startRevision, revisionsToRemember);
            flushedEntitiesCache = new RevisionedPersistedEntities(startRevision, revisionsToRemember);
            oldDeletedEntities.initEmpty();
        }
        // Unload events are ignored; every other event that reaches onAny for a PersistedEntity
        // updates the committed cache after the transaction commits.
        final AbstractObjectEventListener<CachedEntity> cacheUpdater = new AbstractObjectEventListener<CachedEntity>() {
            @Override
            public void onUnloading(CachedEntity entity) {
                // NOP
            }
            @Override
            public void onUnloaded(CachedEntity entity) {
                // NOP
            }
            @Override
            protected void onAny(CachedEntity entity) {
                if (!(entity instanceof PersistedEntity)) {
                    return;
                }
                final PersistedEntity pe = (PersistedEntity)entity;
                // The put happens outside the lock. waitForData rechecks the cache after every
                // bounded wait, so it still sees a change whose notify it missed.
                entitiesByRevisionCache.put(pe);

                // Сбрасываем устаревшее xml-представление изменённой сущности
                synchronized(entityChangeLock) {
                    // The XML is dropped before waiters are woken, so an update they build next
                    // serializes the entity again instead of reusing old XML.
                    xmlCache.remove(pe);
                    // Уведомляем всех, кто ждёт на блокировке entityChangeLock об обновлении
                    entityChangeLock.notifyAll();
                }
            }
        };
        em.addAfterTransactionCommitListener(cacheUpdater);
        LOG.info(String.format("Subscribed %s on %s", toString(), em));

        if (sendFlushedUpdateToFront) {
            // Gathers the persisted copies of everything the flush task updates, creates or
            // deletes, and adds them with a single putAll, so the flushed cache holds the data as
            // written rather than live entities.
            flushTimer.subscribe(task -> {
                // Получаем коллекцию всех изменений, которые будут записаны в БД
                final Iterable<Guid> ids = Iterables.concat(
                        task.getEntitiesToUpdateIds(),
                        task.getEntitiesToCreateIds(),
                        task.getEntitiesToDeleteIds()
                );
                List<PersistedEntity> persistedEntities = new ArrayList<>();
                for (Guid id : ids) {
                    CachedEntity entityClone = task.getEntityPersistedCopy(id);
                    // The instanceof check also rejects a null copy, so ids without a persisted
                    // PersistedEntity copy are skipped.
                    if (entityClone instanceof PersistedEntity) {
                        persistedEntities.add((PersistedEntity) entityClone);
                    }
                }
                flushedEntitiesCache.putAll(persistedEntities);
            });
            LOG.info(String.format("Subscribed %s on %s", toString(), flushTimer));
        }

        // The last revisions are tracked from the max committed revision. Their listener is
        // subscribed whether or not flushed updates go to the front, so getFilteredLastRevisions
        // always reflects flushes.
        flushedLastRevisions = new EntityLastRevisions(startRevision);
        flushTimer.subscribe(new LastRevisionsListener());
    }

    private static boolean isFullClientCacheUpdateAfterRestart() {
        return RestoServiceLocator.get(RestoCoreProperties.class).isFullClientCacheUpdateAfterRestart();
    }

    /**
     * Chain editions never get flushed-only updates, even when the property is on.
     */
    private static boolean isSendFlushedUpdateToFront() {
        return RestoServiceLocator.<RestoCoreProperties>get(RestoCoreProperties.class).isSendFlushedUpdateToFront()
                && !RestoServiceLocator.get(EditionInfoProvider.class).isCurrentEditionChain();
    }

    public int getMaxRevisionsToRemember() {
        return entitiesByRevisionCache.getMaxRevisionsToRemember();
    }

    /**
     * Selects the flushed cache only for front clients whose revision lies in its range. It builds
     * a full update when the client is older than the start revision, logs how consistent the two
     * caches are, and then builds the update from the chosen entities.
     */
    @Override
    @Transactional
    public EntitiesUpdate getUpdate(int fromRevision, Collection<Class<? extends PersistedEntity>> classes,
                                    String clientType, boolean useRawEntities) {
        final RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.assertInsideContext();

        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("requesting update from %s revision", fromRevision));
        }

        final boolean onlyFlushedUpdate = isOnlyFlushedUpdate(fromRevision, clientType);
        final RevisionedPersistedEntities revisionCache = getRevisionCache(onlyFlushedUpdate);

        final int lastFlushedRevision = (int)flushTimer.getLastFlushedRevision();
        final int lastCommittedRevision = revisionManager.getMaxCommittedRevision();
        // The consistency bound follows the chosen cache: the last flushed revision for flushed
        // updates, the max committed revision otherwise.
        final int lastGlobalRevision = onlyFlushedUpdate ? lastFlushedRevision : lastCommittedRevision;

        // Example: a cache start of 500 and a deletions start of 520, without a full refresh after
        // restart, give a threshold of 520, so a client at 510 gets a full update.
        int startRevision = isFullClientCacheUpdateAfterRestart() ?
                revisionCache.getStartRevision() :
                Math.max(revisionCache.getStartRevision() ,oldDeletedEntities.getStartRevision());
        boolean fullUpdate = fromRevision < startRevision;

        String updateType = onlyFlushedUpdate ? "flushed" : (fullUpdate ? "full" : "committed");
        // The update is stamped with the cache's last revision, not the global revision.
        final int toRevision = revisionCache.getLastRevision();
        String message = String.format(
                "Building '%s' update from revision %d to %d for %s. Cache states: " +
                        "committed %d..%d (%d)%s, " +
                        "flushed %d..%d (%d)%s",
                updateType, fromRevision, toRevision, clientType,
                entitiesByRevisionCache.getStartRevision(), entitiesByRevisionCache.getLastRevision(), lastCommittedRevision,
                (lastCommittedRevision < entitiesByRevisionCache.getLastRevision()) ? " (inconsistent revision!)" : "",
                flushedEntitiesCache.getStartRevision(), flushedEntitiesCache.getLastRevision(), lastFlushedRevision,
                (lastFlushedRevision < flushedEntitiesCache.getLastRevision()) ? " (inconsistent revision!)" : ""
        );
        // An inconsistency only produces a warning with a stack trace; the update is still built
        // and returned. A toRevision of 0 or below always counts as inconsistent.
        final boolean revisionsAreConsistent = toRevision > 0 && toRevision <= lastGlobalRevision
                && entitiesByRevisionCache.getLastRevision() <= lastCommittedRevision
                && flushedEntitiesCache.getLastRevision() <= lastFlushedRevision;
        if (revisionsAreConsistent) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(message);
            }
        } else {
            LOG.warn(message, new RestoException(message));
        }

        final Collection<PersistedEntity> includedEntities;
        if (fullUpdate) {
            includedEntities = getAllEntitiesOfType(classes);
        } else {
            includedEntities = getUpdatedEntities(fromRevision, classes, onlyFlushedUpdate);
        }

        return createEntitiesUpdate(fromRevision, toRevision, includedEntities, fullUpdate, useRawEntities, clientType);
    }

    private RevisionedPersistedEntities getRevisionCache(boolean onlyFlushed) {
        return onlyFlushed ? flushedEntitiesCache : entitiesByRevisionCache;
    }

    /**
     * Loads every entity of the requested classes, skipping any class that has a requested
     * ancestor; for {A, B} with B extending A, only em.getAll(A) is called.
     */
    private static Collection<PersistedEntity> getAllEntitiesOfType(@NotNull Collection<Class<? extends PersistedEntity>> classes) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        final Collection<PersistedEntity> allEntities = new ArrayList<>();
        // The LinkedHashSet removes duplicate classes and keeps the caller's order, and contains
        // is used on every step up the superclass chain.
        final Collection<Class<? extends PersistedEntity>> classesSet = new LinkedHashSet<>(classes);//для быстрого доступа
        // отбросим подклассы, оставим только "корневые" классы
        classesSet.stream()
                .filter(clazz -> {
                    Class<?> cls = clazz.getSuperclass();
                    while (cls != PersistedEntity.class) {
                        if (classesSet.contains(cls)) {
                            return false;
                        }
                        cls = cls.getSuperclass();
                    }
                    return true;
                })
                .forEach(clazz -> allEntities.addAll(em.getAll(clazz)));
        return allEntities;
    }

    /**
     * Only an entity whose exact data class is in classes is included; a subclass of a requested
     * class is dropped unless it is listed too.
     */
    private Collection<PersistedEntity> getUpdatedEntities(int fromRevision, Collection<Class<? extends PersistedEntity>> classes, boolean onlyFlushed) {
        final Collection<PersistedEntity> includedEntities = new ArrayList<>();
        final RevisionedPersistedEntities revisionCache = getRevisionCache(onlyFlushed);
        for (PersistedEntity entity : revisionCache.getModifiedAfter(fromRevision)) {
            // Проверяем, входит ли класс этого объекта в список запрошенных классов
            if (classes.contains(TypesUtil.getDataClass(entity))) {
                includedEntities.add(entity);
            }
        }
        return includedEntities;
    }

    /**
     * Example: with the flushed cache at 100..150, a front client at 160 gets false and is served
     * from the committed cache. The null check covers calls made before the cache exists.
     */
    public boolean isOnlyFlushedUpdate(int revision, @Nullable String clientType) {
        return flushedEntitiesCache != null && ClientTypes.isFront(clientType) && isSendFlushedUpdateToFront() &&
                revision >= flushedEntitiesCache.getStartRevision() && revision <= flushedEntitiesCache.getLastRevision();
    }

    /**
     * Формируем обновление из переданных данных
     * @param fromRevision ревизия, от которой начиналось формирование обновления
     * @param toRevision ревизия, которой помечается формируемое обновление
     * @param includedEntities данные, которые будут включены в обновление
     * @param fullUpdate формируем полное обновление: в него включаются все данные с определёнными типами, даже если они не обновлялись
     * @param useRawEntities использовать ли сущности "напрямую", с помощью {@link EntitiesUpdateItem#newRawItem}
     * @return обновление, которое получит клиент
     */
    private EntitiesUpdate createEntitiesUpdate(int fromRevision, int toRevision, Collection<PersistedEntity> includedEntities,
                                                boolean fullUpdate, boolean useRawEntities, String clientType) {
        final ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);
        final Guid serverInstanceId = RestoServiceLocator.get(SystemEnvironment.class).getInstanceId();
        final EntitiesUpdate entitiesUpdate = new EntitiesUpdate(toRevision, serverInstanceId, fullUpdate);
        for (final PersistedEntity entity : includedEntities) {
            final Class<? extends PersistedEntity> entityCls = TypesUtil.getDataClass(entity);
            final String type = classResolver.getName(entityCls);
            // An entity counts as deleted when the entity manager no longer returns anything for
            // its class and id.
            final boolean isDeleted = (em.get(entityCls, entity.getId()) == null);

            final EntitiesUpdateItem item;
            // Raw items need both the server flag and the caller's request; otherwise cached XML
            // is sent.
            if (rawEntitiesUpdateAllowed && useRawEntities) {
                item = EntitiesUpdateItem.newRawItem(entity.getId(), type, entity, isDeleted);
            } else {
                // Заменяем объект данными из кэша в виде готового xml
                // xml-кэш сбрасывается по подписке afterCommit при сохранении объектов
                final String xml = xmlCache.get(entity, PersistedEntity.class);

                item = EntitiesUpdateItem.newItem(
                        entity.getId(),
                        type,
                        xml,
                        isDeleted,
                        entity.getRevision()
                );
            }
            // The revision part is copied in both branches.
            item.setRevisionPart(entity.getRevisionPart());
            entitiesUpdate.addEntity(item);
        }
        // Older deletions are appended after the cached entities, selected by the client's
        // starting revision.
        entitiesUpdate.addEntities(oldDeletedEntities.getDeleted(fromRevision));

        // Nothing is logged when the update is empty and the revision did not advance.
        if (!entitiesUpdate.isEmpty() || fromRevision < entitiesUpdate.getRevision()) {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("return cache update of %s entities, revisions from %s to %s, client type: %s, raw(%s, %s)",
                        includedEntities.size(), fromRevision, entitiesUpdate.getRevision(), clientType,
                        rawEntitiesUpdateAllowed ? "t" : "f", useRawEntities ? "t" : "f")
                );
            }
            if (LOG.isTraceEnabled()) {
                LOG.trace("updated objects: " + includedEntities.toString());
            }
        }
        em.refreshRevision();
        return entitiesUpdate;
    }

    @Override
    @NotNull
    public Map<Class<?>, Integer> getFilteredLastRevisions(int fromRevision, Collection<Class<?>> classes) {
        // Answers from the per-class revisions recorded on each flush, never from the entity
        // caches.
        return flushedLastRevisions.getLastModifiedRevisions(fromRevision, classes);
    }

    @Override
    public void waitForData(@Nullable String clientType, int fromRevision, long timeoutMillis, boolean useRawEntities) {
        // A client older than the committed cache gets a full update anyway, so it is answered at
        // once without waiting.
        if (fromRevision < entitiesByRevisionCache.getStartRevision()) {
            // Запрашиваемая ревизия вне кэша
            return;
        }
        final Timeout timeout = new Timeout(timeoutMillis);
        final RuntimeManager runtimeManager = RestoServiceLocator.get(RuntimeManager.class);
        // Loops while the runtime works: it returns on any update or on timeout, and rethrows an
        // interrupt.
        while (runtimeManager.isWorking()) {
            Collection<PersistedEntity> updatedEntities = getUpdatedEntities(fromRevision,
                    context.getIncludedTypesForClient(clientType), isOnlyFlushedUpdate(fromRevision, clientType));
            boolean hasUpdates = !updatedEntities.isEmpty();
            if (hasUpdates) {
                return;
            }
            synchronized (entityChangeLock) {
                // Если были изменения, пока вне lock, то выйти через while
                try {
                    // Each wait lasts at most MAX_SLEEP_MS, so a notify sent between the unlocked
                    // check and entering the lock delays the recheck by no more than a second.
                    timeout.waitOn(entityChangeLock, MAX_SLEEP_MS);
                    if (timeout.occured()) {
                        return;
                    }
                } catch (InterruptedException e) {
                    throw RestoException.rethrow(e);
                }
            }
        }
    }

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    /**
     * After each flush task, records the task revision for every concrete data class among the
     * task's original entities.
     */
    private class LastRevisionsListener implements FlushTaskListener {
        @Override
        public void entityFlushTaskDone(EntitiesFlushTask task) {
            final int taskRevision = task.getRevision();
            // The set collapses many entities of one class into a single entry.
            final Set<Class<?>> concreteClasses = (task.getEntitiesOriginal().values().stream()
                    .map(TypesUtil::getDataClass).collect(Collectors.toSet()));
            flushedLastRevisions.updateLastRevisions(taskRevision, concreteClasses);
        }
    }
}
