/*
 * Serves long-polling requests for entity changes since a revision. waitEntitiesUpdate validates
 * and caps the timeout, then blocks in UpdateManager.waitForData for the caller's client type. The
 * remote getEntitiesUpdate chains three steps: a terminal notification, that wait, and a
 * transacted read of the changes. The public overload that takes serviceName and methodName does
 * only the read and uses those names only in its debug log. Both remote operations turn a null
 * useRawEntities into false before passing it on.
 */
package resto.back.cache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.caller.Arg;
import resto.caller.IgnoreUsageCheck;
import resto.caller.Op;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.upgrade.dao.TerminalStateManager;
import resto.monitoring.activity.ActivityManager;
import resto.rpc.LongPolling;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.utils.Exceptions;
import resto.utils.log4j.RestoLogger;

@SuppressWarnings("MethodMayBeStatic")
@RemoteService(name = "update")
@Deprecated
public class UpdateService {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    @Op
    @NotTransacted
    @LongPolling
    public static void waitEntitiesUpdate(@Arg("fromRevision") int fromRevision,
                                          @Arg("timeoutMillis") int timeoutMillis,
                                          @Arg("useRawEntities") @Nullable Boolean useRawEntities) {
        // Zero is accepted; only a negative timeout is rejected, with an exception that carries
        // the value.
        if (timeoutMillis < 0)
            throw Exceptions.illegalArgument("Illegal parameter timeoutMillis: %d", timeoutMillis);

        RestoProperties props = RestoServiceLocator.get(RestoProperties.class);
        int maxTimeout = props.getBackUpdateTimeoutMillis();
        // Caps the wait at the configured maximum: a request of 60000 with a limit of 30000 waits
        // 30000 ms.
        if (timeoutMillis > maxTimeout)
            timeoutMillis = maxTimeout;

        useRawEntities = useRawEntities == null ? false : useRawEntities;

        String type = ActivityManager.getLocalClientType();
        UpdateManager updateManager = RestoServiceLocator.get(UpdateManager.class);
        updateManager.waitForData(type, fromRevision, timeoutMillis, useRawEntities);
    }

    @Op
    @NotTransacted
    @LongPolling
    @IgnoreUsageCheck("RMS-57781 Перевести Front с закрытого API RPC на API V3. В рамках задачи перешли на использование EntitiesService#waitEntitiesUpdate.")
    public static EntitiesUpdate getEntitiesUpdate(@Arg("fromRevision") int fromRevision,
                                                   @Arg("timeoutMillis") int timeoutMillis,
                                                   @Arg("useRawEntities") @Nullable Boolean useRawEntities) {
        // The terminal state manager is told the requested revision before the wait starts.
        RestoServiceLocator.get(TerminalStateManager.class).fireEntitiesUpdate(fromRevision);
        useRawEntities = useRawEntities == null ? false : useRawEntities;
        // The read below runs only after this wait returns, so it sees whatever arrived during the
        // wait.
        waitEntitiesUpdate(fromRevision, timeoutMillis, useRawEntities);
        String type = ActivityManager.getLocalClientType();
        return getEntitiesUpdate(fromRevision, type, UpdateService.class.getName(), "getEntitiesUpdate", useRawEntities);
    }

    public static EntitiesUpdate getEntitiesUpdate(int fromRevision,
                                                   @Nullable String type,
                                                   @NotNull String serviceName,
                                                   @NotNull String methodName,
                                                   boolean useRawEntities) {
        UpdateManager updateManager = RestoServiceLocator.get(UpdateManager.class);
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // The update is built inside an EntityManager transaction because callers such as the
        // operation above are @NotTransacted.
        EntitiesUpdate result = em.callTransacted(() -> updateManager.getUpdate(fromRevision, type, useRawEntities));
        // Logs only when the revision moved, for example from 10 to 14; thanks to the
        // short-circuit, the size is computed only in that case.
        if (result.getRevision() != fromRevision && LOG.isDebugEnabled()) {
            LOG.debug(String.format("Method '%s.%s' updated %d entities from revision %d to %d",
                    serviceName, methodName, result.size(), fromRevision, result.getRevision()));
        }
        return result;
    }
}
