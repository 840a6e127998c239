/*
 * Hibernate interceptor that HibernateSession installs on every session opened without an explicit
 * interceptor. On load it rewrites the loaded state array in place. Timestamps become plain dates,
 * and BigDecimal, Guid and String values are swapped for the instances held by the shared object
 * caches, so equal values loaded many times share one object. In read-only mode it reports no
 * dirty properties. Every SQL statement passes through QueryRewriter before Hibernate prepares it.
 */
package resto.db.hibernate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.utils.caching.ObjectsCache;
import resto.utils.caching.ObjectsCacheRegistry;
import resto.utils.log4j.RestoLogger;

/**
 * Дефолтный интерсептор Hibernate-а.
 * <p>
 * При загрузке сущности значения типа Timestamp заменяются на {@link java.util.Date},
 * а неизменяемые объекты (String, BigDecimal, Guid) заменяются объектами из кеша.
 * Класс {@link DefaultHibernateInterceptor} содержит регистр кешей
 * (см. {@link ObjectsCache}).
 * <p/>
 *
 * Метод {@link #findDirty(Object, java.io.Serializable, Object[], Object[], String[], org.hibernate.type.Type[])}
 * в режиме только на чтение возвращает пустой массив индексов 'грязных' полей,
 * иначе возвращает null.
 * <p/>
 *
 * В {@link #onPrepareStatement(String)} SQL запрос переписывается с помощью {@link QueryRewriter}.
 * <p/>
 *
 * Класс {@link DirtyCheckInterceptor} подключается вместо данного интерцептора в режиме чтения и записи.
 *
 */
public class DefaultHibernateInterceptor extends EmptyInterceptor {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * A shared zero-length result. Returning it from findDirty tells Hibernate that no property
     * changed, so no update is issued for the entity.
     */
    private static final int[] EMPTY_INT_ARRAY = new int[0];

    private final boolean readonly;
    private final ObjectsCacheRegistry cacheRegistry;
    private final QueryRewriter queryRewriter;

    /**
     * The cache registry and the rewriter are resolved once from the service locator when the
     * interceptor is built, so both must be registered before any session opens.
     */
    protected DefaultHibernateInterceptor(boolean readonly) {
        this.readonly = readonly;
        cacheRegistry = RestoServiceLocator.get(ObjectsCacheRegistry.class);
        queryRewriter = RestoServiceLocator.get(QueryRewriter.class);
    }

    @Override
    public boolean onLoad(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        // Returning true tells Hibernate that the state array was changed and the new values must
        // be used.
        boolean modified = false;
        for (int i = 0; i < state.length; i++) {
            Object o = state[i];
            // getTime keeps milliseconds, so any sub-millisecond part of the timestamp is dropped
            // in the resulting Date.
            if (o instanceof Timestamp) {
                // Конвертируем из java.sql.Timestamp в java.util.Date
                //
                state[i] = new Date(((Timestamp)o).getTime());
                modified = true;
            } else if (o instanceof BigDecimal) {
                // Each immutable type goes to its own cache, and the slot changes only when the
                // cache hands back a different instance.
                modified |= tryUpdateState((BigDecimal)o, getCacheRegistry().getBigDecimalsCache(), state, i);
            } else if (o instanceof Guid) {
                modified |= tryUpdateState((Guid)o, getCacheRegistry().getGuidsCache(), state, i);
            } else if (o instanceof String) {
                modified |= tryUpdateState((String)o, getCacheRegistry().getStringsCache(), state, i);
            }
        }
        return modified;
    }

    @Override
    @Nullable
    public int[] findDirty(Object entity, Serializable id, Object[] currentState, @Nullable Object[] previousState, String[] propertyNames, Type[] types) {
        // Null leaves dirty checking to Hibernate's default comparison, which applies in
        // read-write mode.
        return readonly ? EMPTY_INT_ARRAY : null;
    }

    @Override
    public String onPrepareStatement(String sql) {
        if (LOG.isTraceEnabled()) LOG.trace(String.format("onPrepareStatement(): %s", sql));
        // The rewritten SQL is what gets prepared; the trace line above shows only the original
        // text.
        String rewrittenSql = queryRewriter.rewrite(sql);
        return super.onPrepareStatement(rewrittenSql);
    }

    private static <T> boolean tryUpdateState(@NotNull T oldValue, @NotNull ObjectsCache<T> cache, @NotNull Object[] state, int updatingElementIndex) {
        // Compares by identity. If the cache returns the same object, the state is left alone and
        // false is returned; any other instance replaces the loaded value at that index.
        T cachedValue = cache.get(oldValue);
        if (cachedValue != oldValue) {
            state[updatingElementIndex] = cachedValue;
            return true;
        } else
            return false;
    }

    public ObjectsCacheRegistry getCacheRegistry() {
        return cacheRegistry;
    }
}
