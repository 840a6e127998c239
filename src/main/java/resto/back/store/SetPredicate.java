/*
 * Represents a condition on values as a finite set plus an inversion flag. A plain predicate
 * accepts members of the set and an inverted one accepts non-members, so an empty inverted set
 * accepts everything and an empty plain set accepts nothing. Instances are immutable: not, and,
 * and or each return a new predicate, and or is reduced to and by De Morgan's laws.
 */
package resto.back.store;

import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.utils.collect.CollectionsUtil;

/**
 * Предикат для значений из набора. Используется для задания условий на множественное значение свойств сущности,
 * а также для задания развернутых условий на единичные свойства.
 */
public class SetPredicate<T> {

    /**
     * Shared raw-typed instances handed out by getAny and getNone through an unchecked conversion,
     * which holds for any type because the set is empty.
     */
    private final static SetPredicate ANY = new SetPredicate(Collections.emptySet(), true);
    private final static SetPredicate NONE = new SetPredicate(Collections.emptySet(), false);

    /**
     * Множество значений.
     */
    private final Set<T> set;

    /**
     * Флаг инверсии. Если равен {@code true}, проверяемое значение не должно присутствовать в множестве {@code set}.
     * Если равен {@code false}, проверяемое значение должно присутствовать в множестве {@code set}.
     */
    private final boolean inverse;

    /**
     * Создает предикат.
     *
     * @param inverse флаг инверсии
     * @param set     множество значений
     * @return предикат
     */
    @NotNull
    public static <T> SetPredicate<T> newInstance(@NotNull Set<T> set, boolean inverse) {
        // An empty set collapses to the shared ANY or NONE instance; a non-empty set is copied, so
        // later changes by the caller do not affect the predicate.
        if (set.isEmpty()) {
            SetPredicate<T> result = inverse ? getAny() : getNone();
            return result;
        }
        return new SetPredicate<T>(new HashSet<T>(set), inverse);
    }

    /**
     * Создает пустой, невалидный предикат без множества значений.
     */
    protected SetPredicate() {
        this.set = null;
        this.inverse = false;
    }

    /**
     * Создает предикат.
     *
     * @param set     множество значений
     * @param inverse флаг инверсии
     */
    private SetPredicate(Set<T> set, boolean inverse) {
        this.set = set;
        this.inverse = inverse;
    }

    /**
     * Проверяет, удовлетворяет ли значение условию.
     *
     * @param p проверяемое значение
     * @return {@code true} если значение удовлетворяет условию, {@code false} - если не удовлетворяет
     */
    public boolean isSatisfiedBy(@Nullable T p) {
        // Null counts as absent from the set, so it satisfies only inverted predicates; otherwise
        // XOR flips membership: with anyExcept(2), value 2 gives true ^ true = false and value 3
        // gives true ^ false = true.
        return p == null ? inverse : inverse ^ set.contains(p);
    }

    public boolean isInverse() {
        return inverse;
    }

    public Set<T> getSet() {
        return Collections.unmodifiableSet(set);
    }

    /**
     * Условие всегда ложно для любого значения.
     */
    public boolean isAlwaysFalse() {
        return !inverse && set.isEmpty();
    }

    /**
     * Условие всегда истинно для любого значения.
     */
    public boolean isAlwaysTrue() {
        return inverse && set.isEmpty();
    }

    /**
     * Checks all values of ps at once: an inverted predicate is false for them all when the set
     * holds every one, a plain one when it holds none; anyOf(1,2) is always false on [3,4] but not
     * on [2,5].
     */
    public boolean isAlwaysFalse(Collection<? extends T> ps) {
        return (inverse && CollectionsUtil.containsAll(set, ps)) ||
                (!inverse && !CollectionsUtil.containsAny(set, ps));
    }

    public boolean isAlwaysTrue(Collection<? extends T> ps) {
        return (inverse && !CollectionsUtil.containsAny(set, ps)) ||
                (!inverse && CollectionsUtil.containsAll(set, ps));
    }


    /**
     * Вычисляет отрицание предиката.
     *
     * @return отрицание предиката.
     */
    public SetPredicate<T> not() {
        // The set is shared with the new instance, and no code in this class modifies a stored
        // set.
        return new SetPredicate<T>(set, !inverse);
    }

    /**
     * Вычисляет предикат - дизъюнкцию с {@code other}.
     */
    public SetPredicate<T> or(SetPredicate<T> other) {
        // By De Morgan, anyOf(1) or anyOf(2) becomes excluding {1} and excluding {2}, which is
        // excluding {1,2}, whose negation is including {1,2}.
        SetPredicate<T> thisNot = not();
        SetPredicate<T> otherNot = other.not();
        SetPredicate<T> andNot = thisNot.and(otherNot);
        return andNot.not();
    }

    /**
     * Вычисляет предикат - конъюнкцию с {@code other}.
     */
    public SetPredicate<T> and(SetPredicate<T> other) {
        // Four cases: include A and include B give A∩B, include A and exclude B give A−B, exclude
        // A and include B give B−A, exclude both give exclude A∪B; anyOf(1,2,3).and(anyExcept(2))
        // yields including {1,3}.
        final HashSet<T> newSet = new HashSet<T>();
        if (!inverse) {
            newSet.addAll(set);
            if (!other.inverse) {
                newSet.retainAll(other.set);
            } else {
                newSet.removeAll(other.set);
            }
        } else {
            newSet.addAll(other.set);
            if (!other.inverse) {
                newSet.removeAll(set);
            } else {
                newSet.addAll(set);
            }
        }
        // An empty result is not collapsed to the shared ANY or NONE instance, but it still
        // compares equal to them.
        return new SetPredicate<T>(newSet, inverse && other.inverse);
    }

    /**
     * Возвращает предикат, который удовлетворяется только значением, равным указанному.
     *
     * @param p значение
     * @return предикат, который удовлетворяется только значением, равным указанному
     */
    public static <T> SetPredicate<T> singleton(T p) {
        return new SetPredicate<T>(Collections.singleton(p), false);
    }

    /**
     * Возвращает предикат, который удовлетворяется любым значением, равным одному из переданных.
     *
     * @param ps значения
     * @return предикат, который удовлетворяется любым значением, равным одному из переданных
     */
    @SafeVarargs
    public static <T> SetPredicate<T> anyOf(T... ps) {
        // Duplicates collapse; called with no arguments it returns a predicate equal to NONE but
        // not the same instance.
        return new SetPredicate<T>(Sets.newHashSet(ps), false);
    }

    /**
     * Возвращает предикат, который удовлетворяется любым значением, отличным от всех переданных.
     *
     * @param ps значения
     * @return предикат, который удовлетворяется любым значением, отличным от всех переданных.
     */
    @SafeVarargs
    public static <T> SetPredicate<T> anyExcept(T... ps) {
        return new SetPredicate<T>(Sets.newHashSet(ps), true);
    }

    /**
     * Возвращает предикат, который удовлетворяется всеми значениями.
     *
     * @return предикат, который удовлетворяется всеми значениями
     */
    public static <T> SetPredicate<T> getAny() {
        //noinspection unchecked
        return ANY;
    }

    /**
     * Возвращает предикат, который не удовлетворяется ни одним значением.
     */
    public static <T> SetPredicate<T> getNone() {
        //noinspection unchecked
        return NONE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SetPredicate<?> that)) return false;
        // Equality ignores how a predicate was built: anyOf(1,2) equals
        // anyOf(1,2,3).and(anyExcept(3)).
        return inverse == that.inverse && set.equals(that.set);
    }

    @Override
    public int hashCode() {
        int result = set != null ? set.hashCode() : 0;
        result = 31 * result + (inverse ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SetPredicate[");
        // Empty-set cases print as NONE or ANY; otherwise elements follow the set's iteration
        // order, as in SetPredicate[EXCLUDING: 1, 2].
        if (isAlwaysFalse()) {
            builder.append("NONE");
        } else if (isAlwaysTrue()) {
            builder.append("ANY");
        } else {
            builder.append(inverse ? "EXCLUDING: " : "INCLUDING: ")
                    .append(Joiner.on(", ").join(Iterables.transform(set, Functions.toStringFunction())));
        }
        builder.append("]");
        return builder.toString();
    }

}
