/*
 * Wraps a Hibernate Criteria for one entity class so queries can be built fluently and read back
 * as typed results. Each builder method mutates the single Criteria created at construction and
 * returns this, so calls chain and their effects add up. Results come out eagerly through list(),
 * which times the query, passes rows through CollectionsUtil.filterDuplicates and runs afterLoad
 * hooks. They can also come out lazily through paging and scrolling iterators, which skip those
 * steps.
 */
package resto.db.hibernate;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.db.PagingResultList;
import resto.db.ScrollingResultList;
import resto.db.loaders.WithAfterLoad;
import resto.rpc.ServiceMethodCallStatistic;
import resto.utils.collect.CollectionsUtil;

public class TypedCriteria<T> implements Iterable<T> {

    private final Class<T> cls;
    private final Criteria criteria;
    private boolean cacheable;

    public TypedCriteria(Class<T> cls) {
        this.cls = cls;
        // The Criteria is created once, from the session HibernateSession.get() returns at this
        // moment, and every later call reuses it.
        this.criteria = HibernateSession.get().createCriteria(cls);
    }

    public TypedCriteria<T> setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
        this.criteria.setCacheable(cacheable);
        return this;
    }

    public TypedCriteria<T> setFetchSize(int fetchSize) {
        this.criteria.setFetchSize(fetchSize);
        return this;
    }

    public TypedCriteria<T> setMaxResults(int maxResults) {
        this.criteria.setMaxResults(maxResults);
        return this;
    }

    public TypedCriteria<T> add(@NotNull Criterion criterion) {
        this.criteria.add(criterion);
        return this;
    }

    public TypedCriteria<T> addAll(Criterion... criterions) {
        for (Criterion c : criterions) {
            this.criteria.add(c);
        }
        return this;
    }

    public TypedCriteria<T> addOrder(ComparableProperty<?> property, boolean asc) {
        // Orders are appended, so an order added earlier takes precedence over one added later.
        this.criteria.addOrder(asc ? property.sortAsc() :property.sortDesc());
        return this;
    }

    /**
     * With null nothing is added; otherwise the order goes in before the limit, so the limit keeps
     * the first rows by that property, e.g. 10 with asc false keeps the ten highest values.
     */
    public TypedCriteria<T> setOptionalMaxResults(@Nullable Integer maxResults, ComparableProperty<?> property, boolean asc) {
        if (maxResults != null) {
            this.criteria.addOrder(asc ? property.sortAsc() :property.sortDesc());
            this.criteria.setMaxResults(maxResults);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    private Function<Object, T> getResultTransformer() {
        return cacheable
                ? from -> cls.cast(HibernateSession.get().get(cls, (Serializable) from))
                : cls::cast;
    }

    @NotNull
    public List<T> list() {
        long startTime = System.nanoTime();
        try {
            List<T> list = criteria.list();
            list = CollectionsUtil.filterDuplicates(list);
            if (WithAfterLoad.class.isAssignableFrom(cls)) {
                WithAfterLoad.afterLoad(list);
            }
            return list;
        } finally {
            long endTime = System.nanoTime();
            ServiceMethodCallStatistic.logExecutedSql(endTime - startTime);
        }
    }

    @NotNull
    public ScrollableResults scroll(ScrollMode scrollMode) {
        return criteria.scroll(scrollMode);
    }

    @NotNull
    public Iterator<T> lazyIterator(int pageSize) {
        return PagingResultList.create(cls, criteria, pageSize);
    }

    @Nullable
    public T uniqueResult() {
        // Loads the whole result and takes its first element, so extra rows are ignored rather
        // than reported.
        List<T> list = list();
        return list.isEmpty()  ? null : list.get(0) ;
    }

    @NotNull
    public T uniqueResultStrict() {
        // Guava throws NoSuchElementException when there are no rows and IllegalArgumentException
        // when there is more than one.
        return Iterables.getOnlyElement(list());
    }

    public Iterator<T> lazyList() {
        // Entities with associations are read in pages of the configured select size; other
        // classes are streamed through iterator().
        if (HibernateUtil.isClassWithAssociations(cls)) {
            RestoCoreProperties properties = RestoServiceLocator.get(RestoCoreProperties.class);
            return PagingResultList.create(cls, criteria, properties.getDbSelectPageSize());
        }
        return iterator();
    }

    @NotNull
    @Override
    public Iterator<T> iterator() {
        return ScrollingResultList.create(criteria);
    }

    public static <T> TypedCriteria<T> forClass(Class<T> cls) {
        return new TypedCriteria<>(cls);
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
