/*
 * Base of filter values providers whose values are loaded from the database: the loaded values
 * are kept for the revision they were loaded at and loaded again when asked for another revision.
 * A subclass may switch the cache off, then every call loads the values.
 */
package resto.back.reports.olap.engine.impl.filter;

import java.util.Collection;

import resto.back.reports.olap.engine.FilteringValuesProvider;
import resto.back.reports.olap.engine.ReportBuilder;

public abstract class CacheableFilterValuesProvider<T, E> implements FilteringValuesProvider<T, E> {

    private boolean cacheEnabled = true;

    private volatile Collection<T> cachedValues;
    private volatile int cachedRevision;

    protected abstract Collection<T> loadValues();

    @Override
    public boolean isActual(int revision) {
        return cacheEnabled && cachedValues != null && cachedRevision == revision;
    }

    @Override
    public Collection<T> getValues(ReportBuilder reportBuilder, int revision) {
        if (!cacheEnabled) {
            return loadValues();
        }
        synchronized (this) {
            if (!isActual(revision)) {
                cachedValues = loadValues();
                cachedRevision = revision;
            }
            return cachedValues;
        }
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        if (!cacheEnabled) {
            cachedValues = null;
        }
    }
}
