/*
 * Keeps, under one read-write lock, a table of API endpoint paths sorted by path, along with the
 * semaphores and per-user rate limiters bound to those paths, and applies them around each
 * request. initialize first fills the endpoint table from the registered services. It then builds
 * semaphores and rate limiters from the definitions found by the service locator, dropping any
 * definition path that is not in the table. For each request, acquireResource turns the
 * RequestInfo into a path with getPath, acquires the matching semaphore and starts the user's rate
 * limiter. releaseResource resolves the same path and undoes both. All state lives in the single
 * INSTANCE.
 */
package resto.rpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.employees.dao.UsersDao;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.front.User;
import resto.monitoring.activity.RequestInfo;
import resto.utils.log4j.AccessLogger;
import resto.utils.log4j.RestoLogger;

public class RestrictionsHandler {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    public static final RestrictionsHandler INSTANCE = new RestrictionsHandler();

    /**
     * Guards every map below, so writers that replace definitions or add endpoints do not race
     * with request threads reading them.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Keyed by path. The TreeMap keeps getEndpoints output ordered by path, and definitions can
     * only bind paths present here.
     */
    private final SortedMap<String, ApiEndpoint> endpointMap = new TreeMap<>();

    /**
     * Holds the last map passed to setSemaphoreDefinitions, stored as given; it is null until
     * initialize or the setter runs.
     */
    private Map<String, SemaphoreDefinition> semaphoreDefinitions;

    // Семафоры по пути и по ключу
    private final Map<String, MethodCallSemaphore> semaphoresByPath = new HashMap<>();
    /**
     * Holds only semaphores that received at least one known, non-duplicated path, so a definition
     * whose paths are all unknown cannot be found by id.
     */
    private final Map<String, MethodCallSemaphore> semaphoresById = new HashMap<>();

    /**
     * Holds the last map passed to setRateLimitDefinitions; it is null until initialize or the
     * setter runs.
     */
    private Map<String, RateLimitDefinition> rateLimitDefinitions;

    // userId -> (path -> rateLimiter)
    private final Map<Guid, Map<String, RateLimiter>> rateLimits = new HashMap<>();

    private RestrictionsHandler() {
    }

    /**
     * Выполняет инициализацию ограничений при старте приложения
     */
    public void initialize() {
        // The write lock is reentrant, so the setters called below can take it again on this
        // thread. The order matters because both setters check paths against endpointMap, which
        // must already be filled.
        lock.writeLock().lock();
        try {
            registerApiV3AndRpc();
            initRpcSemaphores();
            initRateLimits();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Добавляет API_V3 и RPC эндпойнты в карту путей
     */
    private void registerApiV3AndRpc() {
        // Each method of each service yields two endpoints, one per URL form. For example, class
        // Foo, method bar and remote name fooService give '/api/v3/Foo.bar' and
        // '/services/fooService?methodName=bar'. A later put with the same path replaces the
        // earlier endpoint.
        final Map<String, ServiceCaller<?>> services = ServicesRegistry.INSTANCE.getServices();
        for (Map.Entry<String, ServiceCaller<?>> entry : services.entrySet()) {
            final String remoteServiceName = entry.getKey();
            final ServiceCaller<?> serviceCaller = entry.getValue();
            for (String methodName : serviceCaller.getMethodNames()) {
                ApiEndpoint endpoint = createApiV3Endpoint(serviceCaller.getServiceClass(), methodName);
                endpointMap.put(endpoint.getPath(), endpoint);
                endpoint = createRpcEndpoint(serviceCaller.getServiceClass(), methodName, remoteServiceName);
                endpointMap.put(endpoint.getPath(), endpoint);
            }
        }
    }

    /**
     * Ищет и загружает определения семафоров
     */
    private void initRpcSemaphores() {
        final Map<String, SemaphoreDefinition> definitions = RestoServiceLocator.getInstance().getServices(SemaphoreDefinition.class);
        LOG.info.format("Found semaphore definitions: %d", definitions.size());
        // The map keys become semaphore ids and are passed to the builder as names.
        setSemaphoreDefinitions(definitions);
    }

    public Map<String, SemaphoreDefinition> getSemaphoreDefinitions() {
        return semaphoreDefinitions;
    }

    /**
     * Записывает определения семафоров
     *
     * @param definitions определения семафоров
     */
    public void setSemaphoreDefinitions(Map<String, SemaphoreDefinition> definitions) {
        // Replaces all semaphores at once: both indexes are cleared and then rebuilt from the
        // definitions, so calling this again reloads the limits. Endpoints registered after this
        // call get no semaphore until the setter runs again.
        lock.writeLock().lock();
        try {
            this.semaphoreDefinitions = definitions;
            semaphoresByPath.clear();
            semaphoresById.clear();
            for (Map.Entry<String, SemaphoreDefinition> entry : definitions.entrySet()) {
                final String semaphoreId = entry.getKey();
                // One semaphore is built per definition and shared by all of its paths, so calls
                // to any of those paths count against the same limit.
                final MethodCallSemaphore semaphore = entry.getValue().getSemaphoreBuilder().build(semaphoreId);
                for (String path : entry.getValue().getPaths()) {
                    if (endpointMap.containsKey(path)) {
                        final MethodCallSemaphore prev = semaphoresByPath.get(path);
                        // The first definition to claim a path wins and the later one is only
                        // logged; the iteration order of the given map decides which comes first.
                        if (prev != null) {
                            LOG.warn.format("Duplicated semaphores defined for path '%s': %s, %s",
                                    path, prev.getName(), semaphore.getName());
                        } else {
                            semaphoresByPath.put(path, semaphore);
                            semaphoresById.put(semaphoreId, semaphore);
                        }
                    } else {
                        LOG.warn.format("Unknown path defined for semaphore %s: '%s'", semaphoreId, path);
                    }
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Ищет и загружает определения ограничений интенсивности
     */
    private void initRateLimits() {
        final Map<String, RateLimitDefinition> definitions = RestoServiceLocator.getInstance().getServices(RateLimitDefinition.class);
        LOG.info.format("Found rate limit definitions: %d", definitions.size());
        setRateLimitDefinitions(definitions);
    }

    public Map<String, RateLimitDefinition> getRateLimitDefinitions() {
        return rateLimitDefinitions;
    }

    /**
     * Записывает определения ограничений интенсивности
     *
     * @param definitions определения ограничений интенсивности
     */
    public void setRateLimitDefinitions(Map<String, RateLimitDefinition> definitions) {
        lock.writeLock().lock();
        try {
            // Rebuilds the per-user limiter tables from scratch. Each definition lists users by
            // login, which are resolved to ids through UsersDao as employees.
            this.rateLimitDefinitions = definitions;
            rateLimits.clear();
            final UsersDao usersDao = RestoServiceLocator.get(UsersDao.class);
            for (Map.Entry<String, RateLimitDefinition> entry : definitions.entrySet()) {
                final String rateLimiterId = entry.getKey();
                final RateLimitDefinition definition = entry.getValue();
                final RateLimiter commonRateLimiter = definition.getRateLimitBuilder().build(rateLimiterId);
                for (String userLoginName: definition.getUsers()) {
                    final User user = usersDao.getUserByLogin(userLoginName, UsersDao.EMPLOYEE);
                    // Unknown logins are skipped with a warning, so a definition whose users are
                    // all missing binds nothing.
                    if (user == null) {
                        LOG.warn.format("Could not create rate limiter: user %s not found", userLoginName);
                        continue;
                    }
                    final Map<String, RateLimiter> userRateLimits = rateLimits.computeIfAbsent(user.getId(), k -> new HashMap<>());
                    final RateLimiter rateLimiter;
                    // PERSONAL_LIMITER gives each user a separate limiter named '<id>_<login>',
                    // for example 'L_u1' and 'L_u2' for definition L. Any other strategy shares
                    // the one commonRateLimiter among all listed users.
                    if (definition.getStrategy() == RateLimitDefinition.RateLimitStrategy.PERSONAL_LIMITER) {
                        rateLimiter = definition.getRateLimitBuilder().build(rateLimiterId + "_" + userLoginName);
                    } else {
                        rateLimiter = commonRateLimiter;
                    }
                    for (String path : definition.getPaths()) {
                        if (endpointMap.containsKey(path)) {
                            RateLimiter prev = userRateLimits.get(path);
                            // As with semaphores, the first limiter bound to a given user and path
                            // wins, and duplicates are only logged.
                            if (prev != null) {
                                LOG.warn.format("Duplicated rate limiter for user %s and path '%s': %s, %s",
                                        userLoginName, path, prev.getName(), rateLimiter.getName());
                            } else {
                                userRateLimits.put(path, rateLimiter);
                            }
                        } else {
                            LOG.warn.format("Unknown path defined for rate limiter %s: '%s'", rateLimiterId, path);
                        }
                    }
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Регистрирует в системе входную точку
     *
     * @param endpoint эндпойнт
     */
    public void registerEndpoint(ApiEndpoint endpoint) {
        lock.writeLock().lock();
        try {
            // A path already present has its endpoint replaced. Existing semaphores and limiters
            // are not rebound here.
            endpointMap.put(endpoint.getPath(), endpoint);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Возвращает список зарегистрированных в системе входных точек
     *
     * @return список входных точек
     */
    public List<ApiEndpoint> getEndpoints() {
        lock.readLock().lock();
        try {
            // Returns a copy, so callers can iterate it without holding the lock; the order
            // follows the path sort.
            return new ArrayList<>(endpointMap.values());
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Requests with no resolvable path or no bound semaphore pass through untouched. Any exception
     * thrown while acquiring is rethrown through RestoException.rethrow.
     */
    private void acquireSemaphore(@NotNull RequestInfo requestInfo) {
        final String path = getPath(requestInfo);
        final MethodCallSemaphore semaphore = getSemaphoreByPath(path);
        if (semaphore != null) {
            if (LOG.isDebugEnabled()) LOG.debug.format("Acquiring semaphore '%s' for '%s' ...", semaphore.getName(), path);
            try {
                semaphore.acquireWithContext(requestInfo);
            } catch (Exception e) {
                throw RestoException.rethrow(e);
            }
            if (LOG.isDebugEnabled()) LOG.debug.format("Semaphore '%s' successfully acquired for '%s'", semaphore.getName(), path);
        }
    }

    /**
     * The semaphore is looked up again by path rather than remembered, so the path must resolve
     * the same way as at acquire time. A reload between the two calls can yield a different
     * semaphore or none.
     */
    private void releaseSemaphore(@NotNull RequestInfo requestInfo) {
        final String path = getPath(requestInfo);
        final MethodCallSemaphore semaphore = getSemaphoreByPath(path);
        if (semaphore != null) {
            if (LOG.isDebugEnabled()) LOG.debug.format("Releasing semaphore '%s' for '%s'", semaphore.getName(), path);
            semaphore.releaseWithContext(requestInfo);
        }
    }

    /**
     * Ищет семафор по пути
     *
     * @param path путь
     * @return семафор или null, если ограничение не задано
     */
    public @Nullable MethodCallSemaphore getSemaphoreByPath(@Nullable String path) {
        // A null path, which getPath returns for requests it cannot map, means no restriction
        // applies.
        if (path == null) {
            return null;
        }
        lock.readLock().lock();
        try {
            return semaphoresByPath.get(path);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Ищет семафор по ключу
     *
     * @param semaphoreId ключ
     * @return семафор или null, если ограничение не задано
     */
    public @Nullable MethodCallSemaphore getSemaphoreById(@NotNull String semaphoreId) {
        lock.readLock().lock();
        try {
            return semaphoresById.get(semaphoreId);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * TooManyRequestsException from starting the limiter propagates to the caller of
     * acquireResource.
     */
    private void startRateLimit(@NotNull RequestInfo requestInfo) throws TooManyRequestsException {
        final RateLimiter rateLimiter = getRateLimiter(requestInfo);
        if (rateLimiter != null) {
            if (LOG.isDebugEnabled()) {
                String path = getPath(requestInfo);
                LOG.debug.format("Acquiring rate limiter '%s' for '%s'", rateLimiter.getName(), path);
            }
            rateLimiter.startWithContext(requestInfo);
        }
    }

    private void stopRateLimit(@NotNull RequestInfo requestInfo) {
        final RateLimiter rateLimiter = getRateLimiter(requestInfo);
        if (rateLimiter != null) {
            if (LOG.isDebugEnabled()) {
                String path = getPath(requestInfo);
                LOG.debug.format("Releasing rate limiter '%s' for '%s'", rateLimiter.getName(), path);
            }
            rateLimiter.stopWithContext(requestInfo);
        }
    }

    /**
     * Limiters are stored per user, so requests without a user id, and requests whose path cannot
     * be resolved, are never limited.
     */
    private @Nullable  RateLimiter getRateLimiter(@NotNull RequestInfo requestInfo) {
        final String path = getPath(requestInfo);
        if (path == null) {
            return null;
        }
        final Guid userId = requestInfo.getUserId();
        if (userId == null) {
            return null;
        }
        lock.readLock().lock();
        try {
            final Map<String, RateLimiter> userRateLimits = rateLimits.get(userId);
            if (userRateLimits == null) {
                return null;
            }
            return userRateLimits.get(path);
        }  finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Groups limiter names by path across all users. The set removes repeats, so a shared limiter
     * appears once per path while personal ones appear once per user, for example {p=[L_u1,
     * L_u2]}.
     */
    public Map<String, Set<String>> getRateLimitNames() {
        lock.readLock().lock();
        try {
            return rateLimits.values().stream()
                    .flatMap(r -> r.entrySet().stream())
                    .collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.mapping(entry -> entry.getValue().getName(), Collectors.toSet())));
        } finally {
            lock.readLock().unlock();
        }
    }

    private static ApiEndpoint createApiV3Endpoint(Class<?> cls, String methodName) {
        String path = String.format("/api/v3/%s.%s", cls.getSimpleName(), methodName);
        return new ApiEndpoint(ApiEndpoint.ApiEndpointType.API_V3, path, cls.getSimpleName(), methodName);
    }

    private static ApiEndpoint createRpcEndpoint(Class<?> cls, String methodName, String remoteServiceName) {
        String path = String.format("/services/%s?methodName=%s", remoteServiceName, methodName);
        return new ApiEndpoint(ApiEndpoint.ApiEndpointType.RPC, path, cls.getSimpleName(), methodName);
    }

    /*
    Машинерия по захвату семафора
     */

    private static @Nullable String getPath(@NotNull RequestInfo requestInfo) {
        // Builds the key that semaphoresByPath and the rate limit tables are indexed by. Its
        // format must therefore match the endpoint paths made by createApiV3Endpoint and
        // createRpcEndpoint.
        final HttpServletRequest request = requestInfo.getRequest();
        if (request == null) {
            return null;
        }
        final String path;
        if (requestInfo.getType() == AccessLogger.JSP) {
            // Для JSP
            path = request.getServletPath();
        } else {
            final String contextPath = request.getContextPath();
            if (requestInfo.getType() == AccessLogger.SERVICE_METHOD_CALLER) {
                // Для сервисных запросов бин/публичный интерфейс
                // Убираем двойные слэши из URI
                String requestUri = request.getRequestURI().replace("//", "/");
                // For example, context '/ctx', URI '/ctx//services/fooService' and method bar give
                // '/services/fooService?methodName=bar', which is the RPC endpoint form.
                path = requestUri.substring(contextPath.length()) + "?methodName=" + requestInfo.getServiceMethod();
            } else if (requestInfo.getType() == AccessLogger.API) {
                if (requestInfo.isApiV3Request()) {
                    // The API_V3 path is the URI after the context path, so '/ctx/api/v3/Foo.bar'
                    // with context '/ctx' gives '/api/v3/Foo.bar'.
                    path = request.getRequestURI().substring(contextPath.length());
                } else {
                    path = requestInfo.getServiceClass().substring(contextPath.length() - 1) + requestInfo.getServiceMethod();
                }
            } else {
                // Other request types get no path and are therefore never restricted.
                path = null;
            }
        }
        return path;
    }

    /**
     * The semaphore is taken before the rate limiter starts, and releaseResource undoes them in
     * the same order.
     */
    public static void acquireResource(@NotNull RequestInfo requestInfo) throws TooManyRequestsException {
        INSTANCE.acquireSemaphore(requestInfo);
        INSTANCE.startRateLimit(requestInfo);
    }

    public static void releaseResource(@Nullable RequestInfo requestInfo) {
        // A null RequestInfo means there is nothing to release.
        if (requestInfo == null) {
            return;
        }
        INSTANCE.releaseSemaphore(requestInfo);
        INSTANCE.stopRateLimit(requestInfo);
    }
}
