/*
 * Keeps an IndexedView in step with entity lifecycle events. Creation and completed updates add
 * the entity; the start of an update, deletion and the end of unloading remove it. Two listeners
 * count as equal when they wrap the very same view instance, so the same view is not registered
 * twice through separate listener objects.
 */
package resto.index;

import resto.db.CachedEntity;
import resto.db.ObjectEventListener;

public class IndexUpdaterListener<T extends CachedEntity> implements ObjectEventListener<T> {
    private final IndexedView<T, ?, ?> indexedView;

    public IndexUpdaterListener(IndexedView<T, ?, ?> indexedView) {
        this.indexedView = indexedView;
    }

    public IndexedView<T, ?, ?> getIndexedView() {
        return indexedView;
    }

    @Override
    public void onCreated(T entity) {
        indexedView.add(entity);
    }

    @Override
    public void onUpdating(T entity) {
        //removed before the change, and added again once it is updated
        indexedView.remove(entity);
    }

    @Override
    public void onUpdated(T entity) {
        indexedView.add(entity);
    }

    @Override
    public void onDeleted(T entity) {
        indexedView.remove(entity);
    }

    /**
     * Left empty on purpose: the entity stays in the view until onUnloaded removes it.
     */
    @Override
    public void onUnloading(T entity) {
    }

    @Override
    public void onUnloaded(T entity) {
        indexedView.remove(entity);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares the wrapped views by reference, not with equals.
        return o instanceof IndexUpdaterListener && indexedView == ((IndexUpdaterListener) o).indexedView;
    }

    @Override
    public int hashCode() {
        // Uses the identity hash so that it agrees with the reference comparison in equals.
        return System.identityHashCode(indexedView);
    }
}
