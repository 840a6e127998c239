/*
 * Iterates over the results of a Hibernate Criteria query through a forward-only database cursor,
 * so rows are read as the caller advances instead of all at once. It is meant for queries whose
 * rows map one to one to results (no collection fetch joins; those go through PagingResultList).
 * A row of one column yields that column's value, a row of several columns the Object[] itself.
 * The cursor is closed as soon as the last row has been read, when remove-less iteration ends by
 * exhaustion, or by close(). In read-only sessions each result is evicted from the session once
 * the next one is requested, so memory stays bounded on long scans.
 */
package resto.db;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.WithAfterLoad;

public class ScrollingResultList<T> implements Iterator<T>, AutoCloseable {

    private final ScrollableResults results;
    private boolean nextFetched;
    private boolean hasNext;
    private boolean closed;
    private Object lastReturned;

    private ScrollingResultList(@NotNull ScrollableResults results) {
        this.results = results;
    }

    /** Opens a forward-only cursor over the criteria's results. */
    @NotNull
    public static <T> ScrollingResultList<T> create(@NotNull Criteria criteria) {
        return new ScrollingResultList<>(criteria.scroll(ScrollMode.FORWARD_ONLY));
    }

    @Override
    public boolean hasNext() {
        if (closed) {
            return false;
        }
        if (!nextFetched) {
            evictLastReturned();
            hasNext = results.next();
            nextFetched = true;
            if (!hasNext) {
                close();
            }
        }
        return hasNext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        nextFetched = false;
        Object[] row = results.get();
        Object value = row != null && row.length == 1 ? row[0] : row;
        WithAfterLoad.afterLoad(value);
        lastReturned = value;
        return (T) value;
    }

    @Override
    public void remove() {
        throw RestoException.format("Cannot remove element from lazy list");
    }

    /** Closes the cursor; further hasNext calls return false. */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            evictLastReturned();
            results.close();
        }
    }

    private void evictLastReturned() {
        if (lastReturned != null) {
            if (HibernateSession.isReadonly() && !(lastReturned instanceof Object[])) {
                HibernateSession.get().evict(lastReturned);
            }
            lastReturned = null;
        }
    }
}
