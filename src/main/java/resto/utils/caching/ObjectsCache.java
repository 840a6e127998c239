/*
 * Interns immutable values (strings, decimals, ids): get() gives the one instance kept for all
 * equal values, so that the many equal values loaded from the database share one object. Once
 * stopped, values pass through unchanged and the kept instances are released.
 */
package resto.utils.caching;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

public class ObjectsCache<T> {

    private final ConcurrentMap<T, T> instances = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;

    @NotNull
    public T get(@NotNull T value) {
        if (!enabled) {
            return value;
        }
        final T cached = instances.putIfAbsent(value, value);
        return cached == null ? value : cached;
    }

    public void stop() {
        enabled = false;
        instances.clear();
    }

    public int size() {
        return instances.size();
    }
}
