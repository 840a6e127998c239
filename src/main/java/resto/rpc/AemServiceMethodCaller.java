/*
 * Calls one AEM service method in one of three modes, fixed in the constructor from the method's
 * annotations. The first mode runs it inside an EntityManager transaction wrapped in
 * StoreSessionTemplate. The second runs @UsesDB methods directly in a Hibernate session through
 * EntityLockManager.callRetry. The third invokes @NotTransacted methods plainly through
 * invokeWithCallInfo. The constructor rejects annotation combinations that contradict each other.
 * After the call, callInSpecificMode may block until the highest committed revision is flushed to
 * the database; isWaitFlush and isSendEntityUpdate decide whether that wait happens and whether
 * fronts get entity updates.
 */
package resto.rpc;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.ClientTypes;
import resto.DisplayableException;
import resto.RestoException;
import resto.back.cache.AemUpdateManager;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.caller.Op;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.db.EntitiesDatabaseSynchronizer;
import resto.db.EntityManager;
import resto.db.PagingResultList;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.RevisionUpdateInterceptor;
import resto.db.revisions.RevisionManager;
import resto.localization.generated.RestoServerErrors;
import resto.monitoring.activity.RequestInfo;
import resto.utils.entitylock.EntityLockManager;
import resto.utils.log4j.RestoLogger;

/**
 * Помощник для вызова метода АЕМ
 *
 */
public class AemServiceMethodCaller extends ServiceMethodCaller {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Если true, то действие будет обёрнуто в {@link StoreSessionTemplate}
     * и {@link EntityManager#callTransacted(boolean, Callable)}.
     */
    private final boolean useRestoExecutor;
    /**
     * Метод работает с БД напрямую
     */
    private final boolean useDB;
    /**
     * Должен ли дождаться, пока вызванный метод сбросит изменения
     */
    private final boolean waitFlush;
    private final boolean waitFlushBeforeStart;
    /**
     * Результат не может быть полностью заполнен, когда транзакция закрыта. Некоторые данные будут получены позже с помощью Hibernate ленивых загрузок.
     */
    private final boolean lazyResult;
    /**
     * Может ли выполняться в режиме readonly
     */
    private final boolean dbReadonly;

    AemServiceMethodCaller(
            @NotNull ServiceCaller<?> serviceCaller,
            @NotNull Method method,
            @NotNull ServiceMethodCallerUtility utility
    ) {
        super(serviceCaller, method, utility);
        boolean notTransacted = method.isAnnotationPresent(NotTransacted.class);
        UsesDB dbExecConfig = method.getAnnotation(UsesDB.class);
        useDB = (dbExecConfig != null);
        if (useDB) {
            lazyResult = dbExecConfig.lazyResult();
            dbReadonly = !dbExecConfig.write();
        } else {
            lazyResult = false;
            dbReadonly = false;
        }
        // если работаем с БД, то транзакция в обход executor'a
        useRestoExecutor = !notTransacted && !useDB;

        // Every method handled here must carry @Op; without it getAnnotation returns null and this
        // line throws NullPointerException.
        waitFlush = method.getAnnotation(Op.class).waitFlush();
        // The && short-circuits on useDB, so dbExecConfig is never dereferenced when it is null.
        waitFlushBeforeStart = useDB && dbExecConfig.requiresSync()
                && RestoServiceLocator.get(RestoCoreProperties.class).isAllowRequiresSync();
        // Methods without @UsesDB pass this check even when they return PagingResultList.
        if (PagingResultList.class.isAssignableFrom(method.getReturnType()) && useDB && dbExecConfig.write()) {
            throw RestoException.format("Method returning PagingResultList cannot write to DB: %s", method);
        }
        // Of @UsesDB, @NotTransacted and @TransactedReadonly, a method may carry at most one; any
        // pair throws here, so a bad method fails when its caller is built rather than on its
        // first call.
        if (notTransacted && useDB) {
            throw RestoException.format("Method declared as @UsesDB is automatically assumed to be @NotTransacted: %s", method);
        }
        boolean transactedReadonly = method.isAnnotationPresent(TransactedReadonly.class);
        if (transactedReadonly && useDB) {
            throw RestoException.format("Method declared as @UsesDB can't be declared as @TransactedReadonly: %s", method);
        }
        if (transactedReadonly && notTransacted) {
            throw RestoException.format("Method declared as @NotTransacted can't be declared as @TransactedReadonly: %s", method);
        }
    }

    @Override
    public Object callInSpecificMode(
            @NotNull final Object[] methodArgs,
            @NotNull final RequestInfo requestInfo,
            @Nullable final Integer entitiesRevision
    ) throws Exception {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        EntitiesDatabaseSynchronizer dbSynchronizer = RestoServiceLocator.get(EntitiesDatabaseSynchronizer.class);

        Object result;
        if (useRestoExecutor) {
            boolean enableWarnings = getValidationContext().isEnableWarnings();
            StoreSessionTemplate storeSessionTemplate = StoreSessionTemplate.create()
                    .enablePermissions()
                    .setEnableWarnings(enableWarnings);
            // Looked up on every call; read-only transacted methods skip StoreSessionTemplate
            // below and run the invoker directly.
            boolean transactedReadonly = method.isAnnotationPresent(TransactedReadonly.class);
            result = em.callTransacted(transactedReadonly, () -> {
                final Callable<?> restoCall = new CloningParamsMethodInvoker(methodArgs, requestInfo);
                Object callResult = transactedReadonly ? restoCall.call() : storeSessionTemplate.exec(restoCall);
                // Клонируем результат, чтобы после закрытия транзакции не было проблем с ленивой загрузкой
                return callResult == null ? null : XMLConverter.INSTANCE.deepClone(callResult, false);
            });
        } else if (useDB) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("revision to wait db flush for is: %s", entitiesRevision));
            }
            // The wait runs only when the caller passed a revision; a timeout is only logged, and
            // the call proceeds anyway.
            if (entitiesRevision != null && waitFlushBeforeStart) {
                if (!dbSynchronizer.waitUntilRevisionFlushed(entitiesRevision)) {
                    LOG.warn.format("Failed to wait revision to be flushed: %s", entitiesRevision);
                }
            }
            // Created once, outside the lambda, so every run of the lambda inside callRetry uses
            // the same invoker.
            final Callable<?> invoker = new CloningParamsMethodInvoker(methodArgs, requestInfo);
            int timeout = RestoServiceLocator.get(RestoCoreProperties.class).getRemoteCallTimeout();
            result = RestoServiceLocator.get(EntityLockManager.class).callRetry(timeout, () -> {
                if (dbReadonly) {
                    // Read-only methods get neither a transaction timeout nor a revision
                    // interceptor.
                    return HibernateSession.exec(invoker, true, true, lazyResult, null);
                } else {
                    // Writing methods get the configured transaction timeout; the interceptor is
                    // closed by try-with-resources after the session returns.
                    int transactionTimeout = RestoServiceLocator.get(RestoCoreProperties.class).getDbRevisionUpdateTransactionTimeoutMs();
                    // обновление ревизии происходит в интерсепторе
                    try (RevisionUpdateInterceptor interceptor = new RevisionUpdateInterceptor()) {
                        return HibernateSession.exec(invoker, true, false, lazyResult, transactionTimeout, interceptor);
                    }
                }
            });
        } else {
            // @NotTransacted methods run with no transaction and no result cloning.
            result = invokeWithCallInfo(methodArgs, requestInfo);
        }

        final String clientType = requestInfo.getClientType();
        if (isWaitFlush(clientType, entitiesRevision)) {
            final long maxCommittedRevision;
            // For read-only DB methods whose updates are sent, the synchronizer's last flushed
            // revision is used instead of opening a read-only transaction to read the maximum
            // committed revision.
            if (dbReadonly && isSendEntityUpdate(clientType)) {
                maxCommittedRevision = dbSynchronizer.getLastFlushedRevision();
            } else {
                maxCommittedRevision = em.callTransactedReadonly(() -> {
                    RevisionManager revisionManger = RestoServiceLocator.get(RevisionManager.class);
                    return revisionManger.getMaxCommittedRevision();
                });
            }

            boolean success = dbSynchronizer.waitUntilRevisionFlushed(maxCommittedRevision);
            // A flush that does not finish in time fails the whole request with a displayable
            // error, even though the method itself has already completed.
            if (!success) {
                throw DisplayableException.message(RestoServerErrors.Flush_failed_within_given_timeout)
                        .format("Failed to flush data to database within given timeout");
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return String.format("AemServiceMethodCaller{method=%s, dontSendEntityUpdates=%b, useRestoExecutor=%b, useDB=%b (readonly=%b, lazyResult=%b, waitFlushBeforeStart=%b), waitFlush=%b}",
                method.getName(), dontSendEntityUpdates, useRestoExecutor, useDB, dbReadonly, lazyResult, waitFlushBeforeStart, waitFlush);
    }

    @Override
    public boolean isSendEntityUpdate(@Nullable String clientType) {
        return super.isSendEntityUpdate(clientType)
                // при прямой работе с БД обновления сущностей фронтам не отправляются
                && (!useDB || !ClientTypes.isFront(clientType));
    }

    private boolean isWaitFlush(final @Nullable String clientType, final @Nullable Integer revision) {
        // && binds tighter than ||, so waitFlush alone forces the wait. Otherwise the client must
        // be a front that receives entity updates, and the request must have no revision or
        // AemUpdateManager must report that its updates are not only flushed ones. For example, a
        // front calling a @UsesDB method never waits unless waitFlush is set, because
        // isSendEntityUpdate is false for it.
        return waitFlush || ClientTypes.isFront(clientType)
                && isSendEntityUpdate(clientType)
                && (revision == null || !RestoServiceLocator.get(AemUpdateManager.class).isOnlyFlushedUpdate(revision, clientType));
    }
}
