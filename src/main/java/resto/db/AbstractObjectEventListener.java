/*
 * Lets a subclass react to chosen save events by overriding them. Every event callback forwards to
 * onAny, which does nothing by default, so overriding onAny alone covers all six events.
 */
package resto.db;

/** Реализация по-умолчанию листенера событий сохранения
 *
 * @param <T> Тип сущности
 */
public abstract class AbstractObjectEventListener<T> implements ObjectEventListener<T> {

    @Override
    public void onCreated(T entity) {
        onAny(entity);
    }

    @Override
    public void onUpdating(T entity) {
        onAny(entity);
    }

    @Override
    public void onUpdated(T entity) {
        onAny(entity);
    }

    @Override
    public void onDeleted(T entity) {
        onAny(entity);
    }

    @Override
    public void onUnloading(T entity) {
        onAny(entity);
    }

    @Override
    public void onUnloaded(T entity) {
        onAny(entity);
    }

    protected void onAny(T entity) {
    }
}
