/*
 * Callbacks an object receives around creation, updates before and after, deletion and unloading.
 */
package resto.db;

public interface ObjectEventListener<T> {

    void onCreated(T instance);

    void onUpdating(T instance);

    void onUpdated(T instance);

    void onDeleted(T instance);

    void onUnloading(T instance);

    void onUnloaded(T instance);

}
