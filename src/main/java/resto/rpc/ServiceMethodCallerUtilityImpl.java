/*
 * Gathers the side effects that accompany a service call result: a client cache update, license
 * info and watchdog check results. These are combined into a ServiceResultSideEffectsInfo. The
 * inputs come either from already parsed special arguments or from HTTP headers. Both entry points
 * use the same internal helpers, so the cache and watchdog rules are identical for both sources. A
 * static helper also passes the license connection ids a client reports on to LicenseService.
 */
package resto.rpc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ws.rs.core.HttpHeaders;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.RestoRuntimeManager;
import resto.back.cache.EntitiesUpdate;
import resto.back.cache.UpdateService;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.licensing.LicenseInfoResult;
import resto.licensing.LicenseService;
import resto.monitoring.activity.RequestInfo;
import resto.server.SystemService;
import resto.watchdog.CheckResult;

public class ServiceMethodCallerUtilityImpl implements ServiceMethodCallerUtility {
    /**
     * Splits on a comma followed by any number of spaces, so 'a, b,  c' gives a, b and c; spaces
     * before a comma stay in the token.
     */
    private static final Pattern COMMA_SPACES = Pattern.compile(", *");

    public static void updateLicenseConnections(@Nullable String obtainedConnectionsIds, @NotNull RequestInfo callInfo) {
        // A null or empty string means nothing to update. Every token must parse through
        // Guid.parseUUID, and the request is checked only after all tokens have parsed.
        if (obtainedConnectionsIds != null && !obtainedConnectionsIds.isEmpty()) {
            final String[] idsStr = COMMA_SPACES.split(obtainedConnectionsIds);
            final List<Guid> ids = new ArrayList<>();
            for (String anIdsStr : idsStr) {
                ids.add(Guid.parseUUID(anIdsStr));
            }
            if (callInfo.getRequest() == null)
                throw RestoException.format("RequestInfo.request is null");
            LicenseService.updateLicenseConnections(ids, callInfo.getRequest(), callInfo.getUserLoginOrCode());
        }
    }

    /**
     * Возвращает информацию о побочных эффектах выполнения запроса (обновления кеша, изменения статуса лицензии и т.п.)
     * @return информация о побочных эффектах
     */
    @Override
    public @NotNull ServiceResultSideEffectsInfo getSideEffectsInfo(@NotNull ServiceMethodCaller methodCaller, @NotNull Map<SpecialArg, Object> specialArgsMap) {
        // Map values are cast directly, so each SpecialArg must hold the type read by the helpers:
        // Integer for versions and hashes, String for the client type and Boolean for flags.
        return new ServiceResultSideEffectsInfo(
                getClientCacheUpdate(methodCaller, specialArgsMap),
                getLicenseInfo(specialArgsMap),
                getWatchDogCheckResults(specialArgsMap));
    }

    @Override
    public @NotNull ServiceResultSideEffectsInfo getSideEffectsInfo(@NotNull ServiceMethodCaller methodCaller, @NotNull HttpHeaders headers) {
        // A missing header becomes null and skips the matching side effect, while a present but
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        final Integer entitiesVersion = headers.getHeaderString(SpecialArg.ENTITIES_VERSION.getName()) == null ? null :
                Integer.parseInt(headers.getHeaderString(SpecialArg.ENTITIES_VERSION.getName()));
        // The client type comes from the AUTH_TYPE header here, whereas the map variant reads
        // CLIENT_TYPE.
        final String clientType = headers.getHeaderString(RPCHeaders.AUTH_TYPE.getName());
        // Boolean.valueOf yields false for a missing header, so these flags are never null on this
        // path.
        final Boolean useRawEntities = Boolean.valueOf(headers.getHeaderString(SpecialArg.USE_RAW_ENTITIES.getName()));
        final Integer licenseHash = headers.getHeaderString(RPCHeaders.LICENSE_HASH.getName()) == null ? null :
                Integer.parseInt(headers.getHeaderString(RPCHeaders.LICENSE_HASH.getName()));
        final Integer restrictionsStateHash = headers.getHeaderString(RPCHeaders.RESTRICTIONS_STATE_HASH.getName()) == null ? null :
                Integer.parseInt(headers.getHeaderString(RPCHeaders.RESTRICTIONS_STATE_HASH.getName()));
        final Boolean areWatchDogResultsRequested = Boolean.valueOf(headers.getHeaderString(SpecialArg.REQUEST_WATCHDOG_CHECK_RESULTS.getName()));

        return new ServiceResultSideEffectsInfo(
                getClientCacheUpdateInternal(methodCaller, entitiesVersion, clientType, useRawEntities),
                LicenseService.getLicenseInfo(licenseHash, restrictionsStateHash),
                getWatchDogCheckResultsInternal(areWatchDogResultsRequested)
        );
    }

    private static @Nullable EntitiesUpdate getClientCacheUpdate(ServiceMethodCaller methodCaller, Map<SpecialArg,Object> argsMap) {
        final Integer entitiesRevision = (Integer) argsMap.get(SpecialArg.ENTITIES_VERSION);
        final String clientType = (String) argsMap.get(SpecialArg.CLIENT_TYPE);
        final Boolean useRawEntities = (Boolean) argsMap.get(SpecialArg.USE_RAW_ENTITIES);
        return getClientCacheUpdateInternal(methodCaller, entitiesRevision, clientType, useRawEntities);
    }

    private static @Nullable EntitiesUpdate getClientCacheUpdateInternal(ServiceMethodCaller methodCaller, @Nullable Integer entitiesRevision, String clientType, Boolean useRawEntities) {
        // An update is built only when the client sent its entity revision and the caller sends
        // updates for that client type; a missing raw flag counts as false. The declaring class's
        // simple name and the method name are passed to UpdateService.
        if (entitiesRevision != null && methodCaller.isSendEntityUpdate(clientType)) {
            useRawEntities = useRawEntities == null ? false : useRawEntities;
            final Method method = methodCaller.getMethod();
            return UpdateService.getEntitiesUpdate(entitiesRevision, clientType, method.getDeclaringClass()
                    .getSimpleName(), method.getName(), useRawEntities);
        }
        return null;
    }

    private static @Nullable LicenseInfoResult getLicenseInfo(Map<SpecialArg, Object> argsMap) {
        final Integer licenseHash = (Integer) argsMap.get(SpecialArg.LICENSE_HASH);
        final Integer restrictionsStateHash = (Integer) argsMap.get(SpecialArg.RESTRICTIONS_STATE_HASH);
        return LicenseService.getLicenseInfo(licenseHash, restrictionsStateHash);
    }

    private static @Nullable Collection<CheckResult> getWatchDogCheckResults(Map<SpecialArg, Object> argsMap) {
        return getWatchDogCheckResultsInternal((Boolean)argsMap.get(SpecialArg.REQUEST_WATCHDOG_CHECK_RESULTS));
    }

    private static @Nullable Collection<CheckResult> getWatchDogCheckResultsInternal(Boolean areWatchDogResultsRequested) {
        Collection<CheckResult> result = null;
        // All three conditions must hold: side requests are not disabled in the properties, the
        // flag is explicitly true and the runtime has started. Otherwise the result is null.
        if (!RestoServiceLocator.get(RestoProperties.class).isDisableWatchDogCheckResultsSideRequests() && areWatchDogResultsRequested != null
                && areWatchDogResultsRequested
                && RestoServiceLocator.get(RestoRuntimeManager.class).isStarted()) {
            result = SystemService.getWatchdogCheckResults();
        }
        return result;
    }
}
