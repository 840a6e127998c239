/*
 * A hash set that compares its elements by identity (==) rather than equals, backed by an
 * IdentityHashMap.
 */
package resto.utils.collect;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Elements are stored as keys of an IdentityHashMap, each with the value Boolean.TRUE. Because a
 * stored value is never null, add and remove learn whether the set changed from the value the map
 * returns. Iteration, including removal through the iterator, works directly on the map's key set.
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

    private final Map<E, Boolean> map;

    public IdentityHashSet() {
        map = new IdentityHashMap<>();
    }

    public IdentityHashSet(int expectedSize) {
        map = new IdentityHashMap<>(expectedSize);
    }

    public IdentityHashSet(@NotNull Collection<? extends E> elements) {
        // With an empty collection the expected size is still 16.
        map = new IdentityHashMap<>(Math.max(elements.size(), 16));
        addAll(elements);
    }

    @Override
    public boolean add(E e) {
        return map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    @NotNull
    @Override
    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public void clear() {
        map.clear();
    }
}
