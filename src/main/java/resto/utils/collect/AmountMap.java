/*
 * Keeps a mutable map from keys to amounts whose arithmetic (adding, negating, multiplying, the
 * zero test, equality and hashing) is delegated to a DecimalVectorSpace, so one container serves
 * BigDecimal and other amount types. Updates go through setAmount, which drops a key whenever its
 * amount becomes null or zero, so a missing key and a zero amount read the same through getAmount.
 * The nested Diff compares two maps over the same vector space and sorts their keys into added,
 * changed, equal and deleted groups. Static factories bind BigDecimal maps to
 * DecimalVectorSpace.DECIMALS, and roundValues rewrites every amount through a MathStrategy.
 */
package resto.utils.collect;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.DecimalVectorSpace;
import resto.utils.Exceptions;
import resto.utils.math.MathStrategy;

/**
 * Set сумм. Хранит пары объект-сумма, где сумма задается объектом {@link V}
 * Множество изменяемое. Пустые значения не хранит.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class AmountMap<T, V> implements Cloneable {

    /**
     * Supplies every arithmetic operation on amounts; Diff refuses to compare two maps whose
     * vector spaces are not equal.
     */
    private DecimalVectorSpace<V> vectorSpace;
    /**
     * A private HashMap owned by this instance; callers see it only through unmodifiable views or
     * the live key set.
     */
    private final Map<T, V> amounts;

    private AmountMap(DecimalVectorSpace<V> vectorSpace) {
        this(new HashMap<T, V>(), vectorSpace);
    }

    /**
     * Copies the given entries as they are, without the null and zero filtering that setAmount
     * applies.
     */
    private AmountMap(Map<? extends T, V> amounts, DecimalVectorSpace<V> vectorSpace) {
        this.vectorSpace = vectorSpace;
        this.amounts = new HashMap<T, V>(amounts);
    }

    /**
     * Adds into the existing amount if the key is present, otherwise takes the amount as is; the
     * result goes through setAmount, so adding 5 to an entry of -5 removes the key instead of
     * storing zero. Returns this for chaining.
     */
    public AmountMap<T, V> add(T t, V amount) {
        V totalAmount = amounts.containsKey(t) ? getVectorSpace().add(amounts.get(t), amount) : amount;
        setAmount(t, totalAmount);
        return this;
    }

    public DecimalVectorSpace<V> getVectorSpace() {
        return vectorSpace;
    }

    /**
     * Adds the negated amount, so subtracting from an absent key stores the negative amount.
     */
    public AmountMap<T, V> subtract(T t, V amount) {
        return this.add(t, getVectorSpace().negate(amount));
    }

    public AmountMap<T, V> addAll(AmountMap<T, V> set) {
        return this.addAll(set.getAmounts());
    }

    /**
     * Adds entry by entry, so keys common to both maps are summed and new keys are inserted.
     */
    public AmountMap<T, V> addAll(Map<T, V> amounts) {
        for (Map.Entry<T, V> amountEntry : amounts.entrySet()) {
            V amount = amountEntry.getValue();
            this.add(amountEntry.getKey(), amount);
        }
        return this;
    }

    public AmountMap<T, V> subtractAll(AmountMap<T, V> set) {
        return this.subtractAll(set.getAmounts());
    }

    public AmountMap<T, V> subtractAll(Map<T, V> amounts) {
        for (Map.Entry<T, V> amountEntry : amounts.entrySet()) {
            V amount = amountEntry.getValue();
            this.subtract(amountEntry.getKey(), amount);
        }
        return this;
    }

    /**
     * A zero factor clears the map at once, because every product would be zero and zero amounts
     * are not kept; other factors rescale the values in place without the zero check of setAmount.
     */
    public AmountMap<T, V> multiply(BigDecimal m) {
        if (m.signum() == 0) {
            clear();
        } else {
            for (Map.Entry<T, V> entry : amounts.entrySet()) {
                entry.setValue(getVectorSpace().multiply(entry.getValue(), m));
            }
        }
        return this;
    }

    /**
     * Negates values in place; the keys are unchanged.
     */
    public AmountMap<T, V> negate() {
        for (Map.Entry<T, V> entry : amounts.entrySet()) {
            entry.setValue(getVectorSpace().negate(entry.getValue()));
        }
        return this;
    }

    /**
     * Множество ключей данного амаунт сета. Обратите внимание, что возвращается текущее множество ключей текущего набора,
     * любые изменения объектов присутствующих в нем так же скажутся на хэш-коде данного множества ключей. Нельзя удалять
     * из данного множества ключей. Удаление ключей возможно только через методы {@link AmountMap}
     *
     * @return множество ключей данного амаунт сета
     */
    public Set<T> getKeys() {
        return amounts.keySet();
    }

    public
    @NotNull
    V getAmount(T t) {
        // A missing key yields a fresh zero from the vector space rather than null.
        @SuppressWarnings("ConstantConditions")
        @NotNull V amount = amounts.containsKey(t) ? amounts.get(t) : getVectorSpace().createZero();
        return amount;
    }

    public void setAmount(T t, V amount) {
        // Keeps the no-zero rule in one place: a null or zero amount removes the key instead of
        // being stored.
        if (amount == null || getVectorSpace().isZero(amount)) {
            remove(t);
        } else {
            amounts.put(t, amount);
        }
    }

    public boolean contains(T t) {
        return amounts.containsKey(t);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact AmountMap class, so a subclass instance never compares equal to this
        // class or to another subclass instance.
        if (o == null || o.getClass() != AmountMap.class) return false;
        AmountMap<T, V> amountMap = (AmountMap<T, V>) o;
        // Key sets must match first; the amounts are then compared with the vector space's
        // areEqual rather than with equals.
        if (!getKeys().equals(amountMap.getKeys())) return false;
        for (T key : getKeys()) {
            if (!getVectorSpace().areEqual(getAmount(key), amountMap.getAmount(key))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        for (T key : getKeys()) {
            // Summing one term per key makes the result independent of HashMap iteration order,
            // since equal maps may iterate differently.
            hashCode += 31 * key.hashCode() + getVectorSpace().computeHashCode(amounts.get(key));
        }
        return hashCode;
    }

    public V remove(T t) {
        @Nullable V oldValue = amounts.remove(t);
        // An absent key gives zero, so callers always receive a value.
        return oldValue != null ? oldValue : getVectorSpace().createZero();
    }

    public Map<T, V> getAmounts() {
        return Collections.unmodifiableMap(amounts);
    }

    /**
     * Copies the entries and keeps only the requested keys; requested keys absent here are simply
     * not in the result.
     */
    public Map<T, V> getAmounts(Collection<? extends T> keys) {
        HashMap<T, V> map = Maps.newHashMap(amounts);
        map.keySet().retainAll(keys);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Seeds the sum with the first stored value and adds the rest; an empty map takes the early
     * return and yields zero.
     */
    public V sumOfItems() {
        Iterator<V> it = amounts.values().iterator();
        if (isEmpty()) {
            return getVectorSpace().createZero();
        }
        @NotNull V result = it.next();
        while (it.hasNext()) {
            @Nullable V item = it.next();
            result = getVectorSpace().add(result, item);
        }
        return result;
    }

    /**
     * Reads each key through getAmount, so absent keys add zero, and a key repeated in the
     * collection is counted each time it appears.
     */
    public V sumOfItems(Collection<? extends T> keys) {
        @NotNull V sum = getVectorSpace().createZero();
        for (T key : keys) {
            sum = getVectorSpace().add(sum, getAmount(key));
        }
        return sum;
    }

    /**
     * The argument is the older state and this map is the newer one.
     */
    public Diff<T, V> getDifferenceWith(AmountMap<T, V> oldValues) {
        return new Diff<T, V>(this, oldValues);
    }

    @Override
    public String toString() {
        return amounts.toString();
    }

    public boolean isEmpty() {
        return amounts.isEmpty();
    }

    public void clear() {
        amounts.clear();
    }

    /**
     * Разница между двумя наборами сумм
     *
     */
    @SuppressWarnings({"InnerClassTooDeeplyNested", "UnusedDeclaration"})
    public static class Diff<T, V> {

        private final AmountMap<T, V> addedItems;
        private final AmountMap<T, V> changedItems;
        // Keys present in the old map but absent from the new one; no amounts are kept for them.
        private final Set<T> deletedItems;
        private final AmountMap<T, V> equalItems;

        // Example: old {a:5, b:3, d:2} and new {a:5, b:4, c:1} give equal {a:5}, changed {b:4},
        // added {c:1} and deleted {d}.
        private Diff(AmountMap<T, V> newValues, AmountMap<T, V> oldValues) {
            final DecimalVectorSpace<V> newVectorSpace = newValues.getVectorSpace();
            if (!newVectorSpace.equals(oldValues.getVectorSpace()))
                throw Exceptions.illegalArgument("Cannot compare collections on different vector spaces");
            addedItems = new AmountMap<T, V>(newVectorSpace);
            changedItems = new AmountMap<T, V>(newVectorSpace);
            equalItems = new AmountMap<T, V>(newVectorSpace);
            deletedItems = Sets.newHashSet();
            // Old keys minus new keys, so a key missing from the new map counts as deleted
            // whatever its old amount was.
            deletedItems.addAll(oldValues.getKeys());
            deletedItems.removeAll(newValues.getKeys());

            for (T key : newValues.getKeys()) {
                V newAmount = newValues.getAmount(key);
                V oldAmount = oldValues.getAmount(key);
                AmountMap<T, V> items;
                // getAmount returns zero for a key missing from the old map, so such keys land in
                // addedItems.
                if (newVectorSpace.isZero(oldAmount)) {
                    items = addedItems;
                } else {
                    items = newVectorSpace.areEqual(oldAmount, newAmount) ? equalItems : changedItems;
                }
                // The changed and equal groups store the new amount, not the old one.
                items.setAmount(key, newAmount);
            }
        }

        public AmountMap<T, V> getAddedItems() {
            return addedItems;
        }

        public AmountMap<T, V> getChangedItems() {
            return changedItems;
        }

        public Set<T> getDeletedItems() {
            return deletedItems;
        }

        public AmountMap<T, V> getEqualItems() {
            return equalItems;
        }

        // Equal items are ignored, so a diff that holds only unchanged keys counts as empty.
        public boolean isEmpty() {
            return addedItems.isEmpty() && changedItems.isEmpty() && deletedItems.isEmpty();
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("addedItems", addedItems)
                    .add("changedItems", changedItems)
                    .add("deletedItems", deletedItems)
                    .add("equalItems", equalItems)
                    .toString();
        }
    }

    public static <T> AmountMap<T, BigDecimal> newInstance() {
        return new AmountMap<T, BigDecimal>(DecimalVectorSpace.DECIMALS);
    }

    public static <T> AmountMap<T, BigDecimal> newInstance(Map<T, BigDecimal> values) {
        return new AmountMap<T, BigDecimal>(values, DecimalVectorSpace.DECIMALS);
    }

    public static <T, V> AmountMap<T, V> newInstance(DecimalVectorSpace<V> vectorSpace) {
        return new AmountMap<T, V>(vectorSpace);
    }

    /**
     * A null or zero amount leaves the map empty, because setAmount drops such amounts.
     */
    public static <T> AmountMap<T, BigDecimal> singleton(T t, @Nullable BigDecimal amount) {
        AmountMap<T, BigDecimal> map = AmountMap.newInstance();
        map.setAmount(t, amount);
        return map;
    }

    /**
     * Returns a new mutable map on each call, not a shared instance.
     */
    public static <T> AmountMap<T, BigDecimal> empty() {
        return AmountMap.newInstance();
    }

    /**
     * Обходит все ключи amountMap и вызывает {@link resto.utils.math.MathStrategy#round(Number)} на значениях, в случае
     * если какие-то значения изменились, то замещает их, в соответсвии с результатами
     * вызовов {@link resto.utils.math.MathStrategy#round(Number)}
     *
     * @param amountMap исходное амаунт мап
     * @param strategy
     * @param <T>
     * @param <N>
     */
    public static <T, N extends Number> void roundValues(AmountMap<T, N> amountMap,
                                                        MathStrategy<N> strategy) {
        // The keys are copied first because setAmount removes any key whose rounded amount is
        // zero, and removing from the live key set during the loop would break the iteration.
        final Set<T> keys = Sets.newHashSet(amountMap.getKeys());
        for (T t : keys) {
            @NotNull N amount = amountMap.getAmount(t);
            amount = strategy.round(amount);
            amountMap.setAmount(t, amount);
        }
    }
}
