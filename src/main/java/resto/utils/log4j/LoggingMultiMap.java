/*
 * Groups values under keys, keeping keys in insertion order and each value at most once per key.
 */
package resto.utils.log4j;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class LoggingMultiMap<TKey, TValue> {

    private final Map<TKey, Set<TValue>> map;

    public LoggingMultiMap() {
        this.map = new LinkedHashMap<>();
    }

    @NotNull
    public Map<TKey, Set<TValue>> getMap() {
        return this.map;
    }

    /**
     * A repeated value leaves the set unchanged, so the returned count is the key's number of
     * distinct values.
     */
    public int put(@NotNull TKey key, @NotNull TValue value) {
        Set<TValue> values = this.map.computeIfAbsent(key, k -> new LinkedHashSet<>());
        values.add(value);
        return values.size();
    }

}
