/*
 * Calls a service method either inside a DbEntityManager transaction wrapped in
 * StoreSessionTemplate or directly through invokeWithCallInfo. The constructor fixes the mode from
 * @UsesDB and @NotTransacted and rejects the two together. Unlike AemServiceMethodCaller, @UsesDB
 * methods here also run in a transaction, and readonly and lazyResult from the annotation are
 * passed to callTransacted.
 */
package resto.rpc;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.core.RestoServiceLocator;
import resto.db.DbEntityManager;
import resto.db.PagingResultList;
import resto.monitoring.activity.RequestInfo;
import resto.utils.Exceptions;

/**
 * Помощник для вызова метода сервиса.
 *
 */
public class DbServiceMethodCaller extends ServiceMethodCaller {
    /**
     * Выполнять действие в рамках транзакции стора. Если true, то действие будет обёрнуто в {@link StoreSessionTemplate} и {@link DbEntityManager#callTransacted(Callable, boolean, boolean)}.
     * По умолчанию - true.
     */
    private final boolean runInTransaction;
    /**
     * Результат не может быть полностью заполнен, когда транзакция закрыта. Некоторые данные будут получены позже с помощью Hibernate ленивых загрузок.
     */
    private final boolean lazyResult;
    private final boolean readonly;

    DbServiceMethodCaller(
            @NotNull ServiceCaller<?> serviceCaller,
            @NotNull Method method,
            @NotNull ServiceMethodCallerUtility utility
    ) {
        super(serviceCaller, method, utility);
        boolean notTransacted = method.isAnnotationPresent(NotTransacted.class);
        boolean usesDb = method.isAnnotationPresent(UsesDB.class);
        // Runs in a transaction unless the method has only @NotTransacted; @UsesDB always implies
        // a transaction.
        runInTransaction = usesDb || !notTransacted;
        // Checked after runInTransaction is assigned, but the constructor throws before any call
        // can use that value.
        if (usesDb && notTransacted) {
            throw Exceptions.illegalState("Method %s can not be declared as @UsesDB and @NotTransacted at the same time", method);
        }
        if (usesDb) {
            UsesDB txConfig = method.getAnnotation(UsesDB.class);
            readonly = !txConfig.write();
            lazyResult = txConfig.lazyResult();
        } else {
            readonly = false;
            lazyResult = false;
        }
        // Because readonly is false without @UsesDB, a transacted method returning
        // PagingResultList must be @UsesDB with write=false.
        if (runInTransaction && PagingResultList.class.isAssignableFrom(method.getReturnType()) && !readonly) {
            throw RestoException.format("Method returning PagingResultList cannot write to DB: %s", method);
        }
    }

    @Nullable
    @Override
    public Object callInSpecificMode(@NotNull final Object[] methodArgs, @NotNull final RequestInfo requestInfo, @Nullable final Integer entitiesRevision) throws Exception {
        DbEntityManager em = RestoServiceLocator.get(DbEntityManager.class);
        if (runInTransaction) {
            // Read on the calling thread before the transaction starts, then captured by the
            // lambda.
            boolean enableWarnings = getValidationContext().isEnableWarnings();
            StoreSessionTemplate storeSessionTemplate = StoreSessionTemplate.create()
                    .enablePermissions()
                    .setEnableWarnings(enableWarnings);

            // The result is returned as is, without cloning; lazyResult is passed to
            // callTransacted for results that still need lazy loading.
            return em.callTransacted(() -> {
                final Callable<Object> callable = new CloningParamsMethodInvoker(methodArgs, requestInfo);
                return storeSessionTemplate.exec(callable);
            }, readonly, lazyResult);
        } else {
            return invokeWithCallInfo(methodArgs, requestInfo);
        }
    }

    @Override
    public String toString() {
        return String.format("DbServiceMethodCaller{method=%s, dontSendEntityUpdates=%b, runInTransaction=%b, readonly=%b, lazyResult=%b}",
                method.getName(), dontSendEntityUpdates, runInTransaction, readonly, lazyResult);
    }
}
