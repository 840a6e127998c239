/*
 * Remote "entities" service through which clients fetch entity changes since a revision, filtered
 * to the classes visible for the caller's client type. waitEntitiesUpdate caps the timeout,
 * signals terminal state, blocks in UpdateManager until data or timeout, and then delegates to
 * getEntitiesUpdate. getEntitiesUpdate reads the update inside a transaction. The two batch
 * variants sort the result by local revision and cut it to the configured batch size without
 * splitting a revision part, marking cut results as partial so the client asks again.
 * getEntitiesByLocalRevision pages one class straight from EntityManager in the same way.
 */
package resto.back.cache;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.core.SystemEnvironment;
import resto.db.ByValue;
import resto.db.EntitiesUpdateItem;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.metadata.ClassResolver;
import resto.db.revisions.RevisionManager;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.monitoring.activity.ActivityManager;
import resto.rpc.ApiVisibleMethod;
import resto.rpc.LongPolling;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.TransactedReadonly;
import resto.rpc.VisibleForFront;
import resto.utils.Exceptions;
import resto.utils.LocalRevisionHelper;
import resto.utils.WithLocalRevision;
import resto.utils.log4j.RestoLogger;
import resto.utils.reflect.ReflectionUtil;

@RemoteService(name = "entities")
public class EntitiesService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Ожидает изменений указанных объектов.
     * Метод возращает по таймауту, если не было данных об изменении.
     *
     * @param fromRevision   был получен из выполнения предыдущего запроса
     * @param timeoutMillis таймаут в миллисекундах
     */
    @Op
    @LongPolling
    @NotTransacted
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    public static EntitiesUpdate waitEntitiesUpdate(
            @Arg("fromRevision") int fromRevision,
            @Arg("timeoutMillis") int timeoutMillis,
            @Arg("classNames") @Nullable List<String> classNames
    ) {
        // Negative timeouts are rejected and values above the configured maximum are lowered to
        // it; zero passes through unchanged.
        if (timeoutMillis < 0) {
            throw Exceptions.illegalArgument("Illegal parameter timeoutMillis: %d", timeoutMillis);
        } else {
            int maxTimeout = RestoServiceLocator.get(RestoProperties.class).getBackUpdateTimeoutMillis();
            if (timeoutMillis > maxTimeout) {
                timeoutMillis = maxTimeout;
            }
        }

        // Также обновляем состояние терминалов
        TerminalStateManager terminalStateManager = RestoServiceLocator.get(TerminalStateManager.class);
        // Terminal state is notified with the client's revision before waiting, so this runs on
        // every poll even when the wait ends on timeout.
        terminalStateManager.fireEntitiesUpdate(fromRevision);

        String clientType = getClientType();
        UpdateManager updateManager = RestoServiceLocator.get(UpdateManager.class);
        // Returns either when data arrives or when the timeout ends; the update is fetched in both
        // cases and may then be empty.
        updateManager.waitForData(clientType, fromRevision, timeoutMillis, true);

        EntitiesUpdate result = getEntitiesUpdate(fromRevision, classNames);

        // Logs only when the revision moved, so idle polls that time out produce no debug output.
        if ((result.getRevision() != fromRevision) && LOG.isDebugEnabled()) {
            String serviceName = EntitiesService.class.getName();
            LOG.debug(String.format("Method '%s.%s' updated %d entities from revision %d to %d",
                    serviceName, "waitEntitiesUpdate", result.size(), fromRevision, result.getRevision()));
        }

        return result;
    }

    /**
     * Пакетная версия {@link EntitiesService#waitEntitiesUpdate(int, int, List)},
     * которая отдает только {@link RestoProperties#getEntitiesUpdateBatchSize()} изменений
     * @param fromRevision   начальная ревизия
     * @param timeoutMillis таймаут в миллисекундах
     */
    @Op
    @LongPolling
    @NotTransacted
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static EntitiesUpdate waitEntitiesUpdateBatch(
            @Arg("fromRevision") int fromRevision,
            @Arg("timeoutMillis") int timeoutMillis,
            @Arg("classNames") @Nullable List<String> classNames
    ) {
        // Waits exactly as the non-batch method and then trims the result; an empty update is
        // returned untouched, without a local revision update or a log line.
        EntitiesUpdate entitiesUpdate = waitEntitiesUpdate(fromRevision, timeoutMillis, classNames);
        if (entitiesUpdate.isEmpty()) {
            return entitiesUpdate;
        }
        int batchSize = RestoServiceLocator.get(RestoProperties.class).getEntitiesUpdateBatchSize();
        EntitiesUpdate result;
        // Запрос в базу возвращает любое кол-во объектов, нужно отрезать нужное кол-во
        // и гарантировать что все объекты внутри revision/localRevision целиком попали в batch
        if (entitiesUpdate.getItems().size() > batchSize) {
            // One item more than the batch size is kept so that cropBatchByRevisionPart can see
            // whether the item after the cut belongs to the same revision part. For example, with
            // a batch size of 100 and 250 changes, 101 sorted items are passed to it.
            List<EntitiesUpdateItem> items = entitiesUpdate.getItems().stream()
                    .sorted(WithLocalRevision.LOCAL_REVISION_COMPARATOR)
                    // в последующем коде требуется, чтоб был взят хотя-бы один элемент из следующей ревизии
                    .limit(batchSize + 1)
                    .collect(Collectors.toList());
            List<EntitiesUpdateItem> batch = LocalRevisionHelper.cropBatchByRevisionPart(items, batchSize);
            result = new EntitiesUpdate(
                    entitiesUpdate.getRevision(),
                    entitiesUpdate.getServerInstanceId(),
                    entitiesUpdate.isFullUpdate(),
                    batch
            );
            // In this branch the result is always marked partial, unlike getEntitiesUpdateBatch,
            // which compares sizes.
            result.setPartial(true);
        } else {
            // A result that fits in one batch is returned whole after its local revision is
            // updated.
            entitiesUpdate.updateLocalRevision();
            result = entitiesUpdate;
        }
        logAssembledEntitiesUpdate(result);
        return result;
    }

    @Op
    @NotTransacted
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED, usedImplicitly = true)
    public static EntitiesUpdate getEntitiesUpdate(
            @Arg("fromRevision") int fromRevision,
            @Arg("classNames") @Nullable List<String> classNames
    ) {
        UpdateManager updateManager = RestoServiceLocator.get(UpdateManager.class);
        String clientType = getClientType();
        Collection<Class<? extends PersistedEntity>> classes = getFilteredClasses(clientType, classNames);
        return RestoServiceLocator.get(EntityManager.class).callTransacted(
                () -> updateManager.getUpdate(fromRevision, classes, clientType, true)
        );
    }

    /**
     * Пакетная версия {@link EntitiesService#getEntitiesUpdate(int, List)}, которая отдает
     * только {@link RestoProperties#getEntitiesUpdateBatchSize()} изменений
     * @param localRevision начальная локальная ревизия
     */
    @Op
    @NotTransacted
    @ApiVisibleMethod
    @VisibleForFront(impersonationMode = VisibleForFront.ImpersonationMode.ALLOWED)
    public static EntitiesUpdate getEntitiesUpdateBatch(
            @Arg("localRevision") long localRevision,
            @Arg("classNames") @Nullable List<String> classNames
    ) {
        // The long local revision carries both the revision and the part inside it; both are
        // needed for the filter below.
        int revision = LocalRevisionHelper.extractRevision(localRevision);
        int revisionPart = LocalRevisionHelper.extractRevisionPart(localRevision);

        // Asks for changes from revision - 1 so that items of the given revision itself are
        // returned. The filter then drops the parts up to and including revisionPart.
        EntitiesUpdate entitiesUpdate = getEntitiesUpdate(revision - 1, classNames);
        if (entitiesUpdate.isEmpty()) {
            return entitiesUpdate;
        }
        int batchSize = RestoServiceLocator.get(RestoProperties.class).getEntitiesUpdateBatchSize();
        EntitiesUpdate result;
        // Запрос в базу возвращает любое кол-во объектов, нужно отрезать нужное кол-во
        // и гарантировать что все объекты внутри revision/localRevision целиком попали в batch
        if (entitiesUpdate.getItems().size() > batchSize) {
            List<EntitiesUpdateItem> items = entitiesUpdate.getItems().stream()
                    // оставляем только элементы строго после заданной локальной ревизии
                    .filter(e -> WithLocalRevision.isGreaterThan(e, revision, revisionPart))
                    .sorted(WithLocalRevision.LOCAL_REVISION_COMPARATOR)
                    // в последующем коде требуется, чтоб был взят хотя-бы один элемент из следующей ревизии
                    .limit(batchSize + 1)
                    .collect(Collectors.toList());
            List<EntitiesUpdateItem> batch = LocalRevisionHelper.cropBatchByRevisionPart(items, batchSize);
            result = new EntitiesUpdate(
                    entitiesUpdate.getRevision(),
                    entitiesUpdate.getServerInstanceId(),
                    entitiesUpdate.isFullUpdate(),
                    batch
            );
            // Partial only when cropping actually dropped items, which tells the client whether to
            // request the next local revision.
            result.setPartial(items.size() > batch.size());
        } else {
            entitiesUpdate.updateLocalRevision();
            result = entitiesUpdate;
        }
        logAssembledEntitiesUpdate(result);
        return result;
    }

    @Op
    @ApiVisibleMethod
    @TransactedReadonly
    public static Collection<ByValue<PersistedEntity>> getEntitiesByIds(
            @Arg("ids") @NotNull List<Guid> ids
    ) {
        // Entities are filtered for the caller's client type, so ids of classes that type cannot
        // see are not returned.
        return RestoServiceLocator.get(UpdateManager.class).getFilteredEntitiesByIds(ids, getClientType());
    }

    @Op
    @ApiVisibleMethod
    @TransactedReadonly
    @NotNull
    public static EntitiesUpdate getEntitiesByLocalRevision(
            @Arg("className") @NotNull String className,
            @Arg("localRevision") long localRevision,
            @Arg("batchSize") int batchSize
    ) {
        // The server revision is read before the entities, and it is reported in the result
        // whether or not the class is visible.
        Guid serverInstanceId = RestoServiceLocator.get(SystemEnvironment.class).getInstanceId();

        int serverRevision = RestoServiceLocator.get(RevisionManager.class).getMaxCommittedRevision();
        String clientType = getClientType();
        // asSubclass throws ClassCastException if the named class is not a PersistedEntity.
        Class<? extends PersistedEntity> cls = RestoServiceLocator.get(ClassResolver.class).forName(className).asSubclass(PersistedEntity.class);
        Set<Class<? extends PersistedEntity>> classesForClient = Context.getIncludedTypes(clientType);
        // An invisible class yields an empty, non-full update instead of an error, and only a
        // warning is logged.
        if (!classesForClient.contains(cls)) {
            LOG.warn.format("Requested class is not visible for client type %s", clientType);
            return new EntitiesUpdate(serverRevision, serverInstanceId, false);
        }
        // получаем объекты начиная с данного localRevision
        List<? extends PersistedEntity> entities =
                RestoServiceLocator.get(EntityManager.class).getEntitiesByLocalRevision(cls, localRevision, batchSize + 1);
        // обрежем батч, чтобы гарантировать что он целиком попадает внутрь ревизии
        List<? extends PersistedEntity> batch = LocalRevisionHelper.cropBatchByRevisionPart(entities, batchSize);

        List<EntitiesUpdateItem> items = batch.stream()
                .map(EntitiesService::createEntitiesUpdateItem)
                .collect(Collectors.toList());

        EntitiesUpdate result = new EntitiesUpdate(
                serverRevision,
                serverInstanceId,
                // это не полное обновление тк за один запрос у нас берется только partial-ревизия
                false,
                items
        );
        // указываем, что это партиальное обновление, для того чтоб клиент продолжал запрос в ту же сторону
        // т.е. пошел запрашивать следующий по рангу элемент ревизии
        result.setPartial(entities.size() > batch.size());
        logAssembledEntitiesUpdate(result);
        return result;
    }

    /**
     * Wraps an entity as a raw update item with its id and deleted flag, and copies its revision
     * part so that clients can build the local revision to resume from.
     */
    private static <T extends PersistedEntity> EntitiesUpdateItem createEntitiesUpdateItem(T entity) {
        EntitiesUpdateItem result = EntitiesUpdateItem.newRawItem(
                entity.getId(), entity, entity.isDeleted()
        );
        result.setRevisionPart(entity.getRevisionPart());
        return result;
    }

    @Nullable
    private static String getClientType() {
        return ActivityManager.getLocalClientType();
    }

    private static Set<Class<? extends PersistedEntity>> getFilteredClasses(
            @Nullable String clientType,
            @Nullable List<String> classNames
    ) {
        // Without class names, every type included for the client is used; named classes are
        // resolved by reflection and then limited to what the client may see.
        return classNames == null
                ? Context.getIncludedTypes(clientType)
                : Context.filterClassesForClient(ReflectionUtil.getClasses(classNames), clientType);
    }

    /**
     * Logged at info level for every assembled batch, including non-partial ones.
     */
    private static void logAssembledEntitiesUpdate(@NotNull EntitiesUpdate update) {
        LOG.info.format("Assembled EntitiesUpdate{partial=%b, revision=%d, localRevision=%d, items[%d]}",
                update.isPartial(), update.getRevision(), update.getLocalRevision(), update.size());
    }
}
