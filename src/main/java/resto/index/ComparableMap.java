/*
 * Sorted map that hands every Map and SortedMap operation to a wrapped map and adds an ordering
 * between maps based on their values. compareTo walks this map's keys in sorted order and compares
 * both maps' values for each key, nulls first. It returns the first difference it finds.
 */
package resto.index;

import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public class ComparableMap<K, V extends Comparable<? super V>> implements SortedMap<K, V>, Comparable<Map<K, V>> {
    /**
     * Holds the map given to the constructor directly, so changes made through either reference
     * show in both. The default is a TreeMap on the keys' natural order.
     */
    private final SortedMap<K, V> innerMap;
    private final Comparator<Comparable<? super V>> valuesComparator = Ordering.natural().nullsFirst();

    public ComparableMap() {
        this.innerMap = new TreeMap<>();
    }

    public ComparableMap(SortedMap<K, V> innerMap) {
        this.innerMap = innerMap;
    }

    @Override
    public int compareTo(@NotNull Map<K, V> o) {
        // Only this map's keys are visited, so keys present only in o never affect the result. For
        // example, {a=1} against {a=1, b=5} gives 0, and {a=1, b=2} against {a=1, b=3} gives a
        // negative value at b.
        for (K key : keySet()) {
            V localValue = get(key);
            V otherValue = o.get(key);
            // A key missing from o gives null on that side, which sorts before any non-null value,
            // so this map compares greater.
            int result = valuesComparator.compare(localValue, otherValue);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    @Override
    public Comparator<? super K> comparator() {
        return innerMap.comparator();
    }

    @Override
    @NotNull
    public SortedMap<K, V> subMap(K fromKey, K toKey) {
        // Range views come straight from the wrapped map and are plain SortedMaps, not
        // ComparableMaps.
        return innerMap.subMap(fromKey, toKey);
    }

    @Override
    @NotNull
    public SortedMap<K, V> headMap(K toKey) {
        return innerMap.headMap(toKey);
    }

    @Override
    @NotNull
    public SortedMap<K, V> tailMap(K fromKey) {
        return innerMap.tailMap(fromKey);
    }

    @Override
    public K firstKey() {
        return innerMap.firstKey();
    }

    @Override
    public K lastKey() {
        return innerMap.lastKey();
    }

    @Override
    @NotNull
    public Set<K> keySet() {
        return innerMap.keySet();
    }

    @Override
    @NotNull
    public Collection<V> values() {
        return innerMap.values();
    }

    @Override
    @NotNull
    public Set<Entry<K, V>> entrySet() {
        return innerMap.entrySet();
    }

    @Override
    public int size() {
        return innerMap.size();
    }

    @Override
    public boolean isEmpty() {
        return innerMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return innerMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return innerMap.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return innerMap.get(key);
    }

    @Override
    public V put(K key, V value) {
        return innerMap.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return innerMap.remove(key);
    }

    @Override
    public void putAll(@NotNull Map<? extends K, ? extends V> m) {
        innerMap.putAll(m);
    }

    @Override
    public void clear() {
        innerMap.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This requires the same runtime class, so a plain SortedMap with identical entries is
        // never equal to this map.
        if (o == null || getClass() != o.getClass()) return false;
        ComparableMap<?, ?> that = (ComparableMap<?, ?>) o;
        return Objects.equals(innerMap, that.innerMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(innerMap);
    }

    @Override
    public String toString() {
        return innerMap.toString();
    }
}
