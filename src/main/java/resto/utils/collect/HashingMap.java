/*
 * Extends the Commons Collections HashedMap so that bucket placement and key matching come from an
 * ObjectHashingStrategy instead of the keys' own hashCode and equals. The other overrides only
 * narrow the raw return types of get, put, remove and the views to K and V.
 */
package resto.utils.collect;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.HashedMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Реализация {@link org.apache.commons.collections.map.HashedMap}, которая использует кастомный hash-strategy для вычисления хэш-кодов и сравнения ключей.
 * @param <K> тип ключа
 * @param <V> тип значения
 */
public class HashingMap<K, V> extends HashedMap {

    /**
     * Held as ObjectHashingStrategy<K> after an unchecked cast; a strategy for a supertype of K
     * accepts every K key.
     */
    private final ObjectHashingStrategy<K> hashingStrategy;

    public HashingMap(ObjectHashingStrategy<? super K> hashingStrategy) {
        //noinspection unchecked
        this.hashingStrategy = (ObjectHashingStrategy<K>) hashingStrategy;
    }

    @Override
    protected int hash(Object object) {
        // HashedMap calls this for every lookup and insert, so keys that the strategy treats as
        // equal must get the same code here.
        return hashingStrategy.computeHashCode((K) object);
    }

    @Override
    protected boolean isEqualKey(Object object1, Object object2) {
        // Replaces equals when HashedMap compares a probed key with a stored one.
        return hashingStrategy.areEqual((K) object1, (K) object2);
    }

    @Nullable
    @Override
    public V remove(Object object) {
        return (V) super.remove(object);
    }

    @Nullable
    @Override
    public V put(Object object, Object object2) {
        return (V) super.put(object, object2);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public V get(@Nullable Object o) {
        return (V) super.get(o);
    }

    @NotNull
    @SuppressWarnings("unchecked")
    @Override
    public Set<K> keySet() {
        Set<K> ks = super.keySet();
        return ks;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        Set<Map.Entry<K, V>> es = super.entrySet();
        return es;
    }

    @NotNull
    @SuppressWarnings("unchecked")
    @Override
    public Collection<V> values() {
        Collection<V> vs = super.values();
        return vs;
    }
}
