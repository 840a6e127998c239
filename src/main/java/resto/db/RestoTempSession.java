/*
 * Gives each thread at most one session that counts how many SQL parameters the current request
 * may still use, and swaps an inline IN list for a temp-table subquery once a filter no longer
 * fits. exec opens a session with newInstance, runs the body and closes it. Filter methods either
 * spend the parameter budget or write the ids through RestoTemp under a fresh request id. close
 * unbinds the thread, then deletes every request's temp rows and checks each deleted count against
 * the number of ids written. getInstance fails when no session is bound to the calling thread.
 */
package resto.db;

import com.google.common.base.MoreObjects;

import java.sql.Connection;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.EntityUtil;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.db.hibernate.HibernateSession;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;

/**
 * Контекст для запроса, записывает данные подзапросов во временную таблицу по требованию
 * Если потребовался временный запрос, то записываем все, что в него попало в контексте запроса в этот класс
 * По завершению работы сессии, по событию {@link #close()} очищает все записанные данные и проверяет количество удаленных записей
 *
 * Для создания контекста использовать метод {@link #exec(Supplier)}
 */
public class RestoTempSession implements AutoCloseable {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * The current thread's open session, set by newInstance and cleared by close.
     */
    private static final ThreadLocal<RestoTempSession> THREAD_LOCAL_SESSION = new ThreadLocal<>();

    /**
     * Each instance takes the next value, so toString output tells sessions apart.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private RestoTempSession(@NotNull Connection connection_) {
        instanceIndex = COUNTER.incrementAndGet();
        subQueriesMap = new LinkedHashMap<>();

        connection = connection_;
        // The budget stays 10 below the configured limit: a limit of 2100 gives a budget of 2090.
        maxParamsCount = RestoServiceLocator.get(RestoCoreProperties.class).getSqlServerMaxQueryParamsCount() - 10;
        availableParamsCount = maxParamsCount;
    }

    private final @NotNull Connection connection;
    private final int instanceIndex;
    private final int maxParamsCount;

    /**
     * Only inline filters reduce this value; collections sent to a subquery leave it unchanged,
     * and nothing ever raises it.
     */
    private int availableParamsCount;
    /**
     * Maps each temp-table request id to the distinct ids written under it. Insertion order is
     * kept, so close clears the requests in the order they were created.
     */
    private final @NotNull Map<Guid, Set<Guid>> subQueriesMap;

    /**
     * Функция, ограничивающая работу внутренних запросов границами этого блока кода
     *
     * @param body
     *         тело функции
     * @return возвращает результат, который возвращает функция {@param body}
     */
    public static <TResult> TResult exec(@NotNull Supplier<TResult> body) {
        // try-with-resources runs close even when the body throws, so the thread is unbound and
        // the temp rows are removed.
        try (RestoTempSession restoTempSession = RestoTempSession.newInstance()) {
            TResult result = body.get();

            LOG.trace.format("RestoTempSession: %d subqueries used", restoTempSession.getSubQueriesCount());
            return result;
        }
    }

    @NotNull
    public static RestoTempSession newInstance() {
        RestoTempSession oldSession = THREAD_LOCAL_SESSION.get();
        // A second newInstance on the same thread fails, so exec calls cannot be nested.
        if (oldSession != null) {
            throw RestoException.format("RestoTempSession already initialized: %s", oldSession);
        }
        Connection connection = HibernateSession.getJDBCConnection();
        RestoTempSession newSession = new RestoTempSession(connection);
        THREAD_LOCAL_SESSION.set(newSession);
        return newSession;
    }

    @NotNull
    public static RestoTempSession getInstance() {
        RestoTempSession session = THREAD_LOCAL_SESSION.get();
        if (session == null) {
            throw RestoException.format("RestoTempSession is not initialized");
        }
        return session;
    }

    @NotNull
    public <T extends Entity> Criterion newSubQueryIfTooManyEntities(@NotNull Collection<T> filterValues,
            @NotNull Function<DetachedCriteria, Criterion> isInCriteriaFunction,
            @NotNull Function<Collection<T>, Criterion> isInValuesFunction) {
        // A collection that fills the remaining budget exactly stays inline. With 5 available and
        // 5 values, the list is inline and the budget drops to 0, so the next non-empty collection
        // becomes a subquery. An empty collection is always inline.
        if (availableParamsCount < filterValues.size())
            return isInCriteriaFunction.apply(newSubQueryStrict(EntityUtil.getEntitiesIds(filterValues)));

        availableParamsCount -= filterValues.size();
        return isInValuesFunction.apply(filterValues);
    }

    @NotNull
    public Criterion newSubQueryIfTooManyIds(@NotNull Collection<Guid> filterValues,
            @NotNull Function<DetachedCriteria, Criterion> isInCriteriaFunction,
            @NotNull Function<Collection<Guid>, Criterion> isInValuesFunction) {
        // Same rule as for entities, but the ids are used directly and the switch to a subquery is
        // logged.
        if (availableParamsCount < filterValues.size()) {
            LOG.debug.format("Too many parameters, replacing with subquery: %d, available: %d of %d", filterValues.size(), availableParamsCount, maxParamsCount);
            return isInCriteriaFunction.apply(newSubQueryStrict(filterValues));
        }

        availableParamsCount -= filterValues.size();
        return isInValuesFunction.apply(filterValues);
    }

    @NotNull
    public DetachedCriteria newSubQueryStrict(@NotNull Collection<Guid> filterValues) {
        // Duplicates are removed here, so the count that close expects is the number of distinct
        // ids.
        Set<Guid> filterAsSet = CollectionsUtil.toSet(filterValues);
        Guid requestId = Guid.next();
        // Rows are written before the request is registered; if writing fails, close does not look
        // for this request id.
        RestoTemp.fillData(connection, requestId, filterAsSet);
        subQueriesMap.put(requestId, filterAsSet);
        return RestoTemp.detachedCriteria(requestId);
    }

    public int getSubQueriesCount() {
        return subQueriesMap.size();
    }

    @Override
    public void close() {
        // The binding is cleared before cleanup, so a failed check below still lets this thread
        // open a new session.
        THREAD_LOCAL_SESSION.set(null);

        for (Map.Entry<Guid, Set<Guid>> subQuery : subQueriesMap.entrySet()) {
            Guid requestId = subQuery.getKey();
            int expected = subQuery.getValue().size();

            int deleted = RestoTemp.clearData(connection, requestId);
            // A result of -1 skips the check. A mismatch throws and stops cleanup of the requests
            // that follow.
            if (deleted != -1 && deleted != expected) {
                throw RestoException.format("Temp table values lost for requestId %s: %d expected but %d deleted",
                        requestId, expected, deleted);
            }
        }
    }

    @Override
    public String toString() {
        // Only the map's size is shown, not the ids.
        return MoreObjects.toStringHelper(this)
                .add("instanceIndex", instanceIndex)
                .add("availableParamsCount", availableParamsCount)
                .add("subQueriesMap", CollectionsUtil.tryGetSize(subQueriesMap))
                .toString();
    }
}
