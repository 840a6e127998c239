/*
 * Static helpers built on Guava Function and Predicate and the project's Aggregator type. They
 * fold sequences into one value, filter collections while keeping their kind, compose functions,
 * build comparators, and turn collections into maps or multimaps. The central path is
 * aggregate(Iterator, Aggregator). The sums, min/max, aggregateResults and the collection
 * overloads all end there, and its behaviour splits on whether the aggregator is a
 * SymmetricAggregator. The stock aggregators SUM, PRODUCT, AND, OR and XOR are shared constants
 * without fields, while the factory methods return new instances. No state is kept between calls,
 * and results are new collections except where a lazy Guava view is returned.
 */
package resto.utils;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.index.ConstantFunction;
import resto.utils.collect.CollectionsUtil;
import resto.utils.collect.ComparatorUtil;

public class Functions {

    /**
     * Private, so the class is used only through its static members.
     */
    private Functions() {

    }

    /**
     * Return function F such as:
     * F(*) = constant
     *
     * @param constant value
     * @param <X>  any
     * @param <T>  any
     * @return function
     */
    @NotNull
    public static <X, T> Function<X, T> constant(@Nullable T constant) {
        return ConstantFunction.create(constant);
    }

    /**
     * The lambda captures the constant, so every create() call hands out the same reference, and a
     * mutable constant is shared by all callers.
     */
    @NotNull
    public static <T> Factory<T> constantFactory(@Nullable T constant) {
        return () -> constant;
    }

    /**
     * The function is applied on every create() call rather than once up front, so side effects or
     * fresh results happen each time.
     */
    @NotNull
    public static <X, Y> Factory<Y> asFactory(@Nullable X values, @NotNull Function<? super X, Y> function) {
        return () -> function.apply(values);
    }

    /**
     * The argument is ignored, and each apply() calls factory.create() anew.
     */
    @NotNull
    public static <T> Function<Object, T> asFunction(@NotNull Factory<T> factory) {
        return (obj) -> factory.create();
    }

    public static <T, S> S aggregate(Iterable<T> collection, Aggregator<T, S> aggregator) {
        return aggregate(collection.iterator(), aggregator);
    }

    /**
     * There are two fold strategies. A SymmetricAggregator has the same input and result type, so
     * the first element seeds the fold and emptyValue() is used only for an empty iterator. Any
     * other aggregator starts from emptyValue() and folds every element into it. The iterator is
     * consumed either way.
     */
    public static <T, S> S aggregate(Iterator<T> iterator, Aggregator<T, S> aggregator) {
        if (aggregator instanceof SymmetricAggregator) {
            if (!iterator.hasNext())
                return aggregator.emptyValue();

            SymmetricAggregator<T> sym = (SymmetricAggregator<T>) aggregator;

            // Seeding with the first element means a single-element input is returned without any
            // aggregate call, so SUM over [null] yields null rather than passing through
            // guardNulls.
            T reduced = iterator.next();

            while (iterator.hasNext()) {
                T t = iterator.next();
                // This is a left fold. For min over [3, 1, 1], reduced goes 3, then 1
                // (compare(3,1) > 0), then stays at the earlier 1 on the tie.
                reduced = sym.aggregate(reduced, t);
            }

            // This is an unchecked cast: for a symmetric aggregator S is expected to equal T, as
            // with SUM taking and returning BigDecimal.
            return (S) reduced;
        } else {
            // emptyValue() is called once per aggregate call, so stringsAppender gets a fresh
            // StringBuilder each time.
            S reduced = aggregator.emptyValue();

            while (iterator.hasNext()) {
                T t = iterator.next();
                reduced = aggregator.aggregate(reduced, t);
            }

            return reduced;
        }
    }

    /**
     * Dispatch is by runtime type. A Set goes to the Set overload so the result stays a set, and
     * anything else is copied into an ArrayList that keeps iteration order and duplicates. Which
     * public filter overload runs is decided by the argument's static type.
     */
    public static <T> Collection<T> filter(Collection<? extends T> collection, Predicate<? super T> predicate) {
        if (collection instanceof Set) {
            return filter((Set<T>)collection, predicate);
        } else {
            Collection<T> res = new ArrayList<T>();
            addAllFiltering(collection, res, predicate);
            return res;
        }
    }

    /**
     * This is an eager copy, and the source list is not modified.
     */
    public static <T> List<T> filter(List<T> collection, Predicate<? super T> predicate) {
        List<T> res = new ArrayList<T>();
        addAllFiltering(collection, res, predicate);
        return res;
    }


    /**
     * A SortedSet keeps its comparator in a new TreeSet. All other sets become a HashSet, so the
     * insertion order of, say, a LinkedHashSet is not kept.
     */
    public static <T> Set<T> filter(Set<T> collection, Predicate<? super T> predicate) {
        if (collection instanceof SortedSet) {
            return filter((SortedSet)collection, predicate);
        } else {
            return Sets.newHashSet(Iterables.filter(collection, predicate));
        }
    }


    private static <T> SortedSet<T> filter(SortedSet<T> from, Predicate<? super T> predicate) {
        // A null comparator from the source means natural ordering, which the new TreeSet then
        // uses too.
        SortedSet<T> set = new TreeSet<T>(from.comparator());
        addAllFiltering(from, set, predicate);
        return set;
    }

    /**
     * Items are added in iteration order, and the predicate is called exactly once per element.
     */
    private static <T> void addAllFiltering(Collection<T> from, Collection<? super T> to, Predicate<? super T> predicate) {
        for (T item : from) {
            if (predicate.apply(item))
                to.add(item);
        }
    }


    /**
     * Returns g after f: f is applied first and its result is fed to g. Nothing is evaluated until
     * the returned function is called.
     */
    public static <X, Y, Z> Function<X, Z> composition(final Function<? super X, ? extends Y> f, final Function<? super Y, ? extends Z> g) {
        return x -> g.apply(f.apply(x));
    }

    /**
     * Inverts application: the result takes a function and applies it to the fixed param.
     * aggregateResults uses this to evaluate every function on the same x.
     */
    public static <X, Y> Function<Function<? super X, ? extends Y>, Y> argumentFunction(final X param) {
        return function -> function.apply(param);
    }

    /**
     * Return function F such that:
     * F(argument) = aggregate(f1(argument), ..., fn(argument))
     *
     * @param functions  list of functions f1(x), ..., fn(x)
     * @param aggregator aggregation function
     * @param <X>        type of function argument
     * @param <Y>        type of function value
     * @param <Z>        type of aggregate function
     * @return aggregating function
     */
    public static <X, Y, Z> Function<X, Z> aggregateResults(Collection<? extends Function<? super X, ? extends Y>> functions, final Aggregator<Y, Z> aggregator) {
        // With no functions, emptyValue() is evaluated once here, and that same value is returned
        // for every argument.
        if (functions.isEmpty())
            return constant(aggregator.emptyValue());

        // Functions are evaluated lazily through the transformed view, in the collection's
        // iteration order, on every call, and later changes to the collection are seen. For
        // example, x→x+1 and x→2x with SUM at x = 3 give 4 + 6 = 10.
        return x -> {
            Iterable<Y> transform = Iterables.transform(functions, argumentFunction(x));
            return aggregate(transform, aggregator);
        };
    }


    public static BigDecimal sum(Collection<BigDecimal> toSum) {
        return aggregate(toSum, SUM);
    }

    public static BigDecimal sum(Iterator<BigDecimal> toSum) {
        return aggregate(toSum, SUM);
    }


    public static <T> BigDecimal sum(Collection<T> coll, Function<? super T, BigDecimal> function) {
        // Iterables.transform is a lazy view, so the function runs once per element during the
        // fold and no intermediate list is built.
        return aggregate(Iterables.transform(coll, function), SUM);
    }


    public static <T> BigDecimal sum(Iterator<T> iterator, Function<? super T, BigDecimal> function) {
        return aggregate(Iterators.transform(iterator, function), SUM);
    }

    /**
     * Operands go through DecimalUtils.guardNulls before add. BigDecimal addition keeps the larger
     * scale, so 1.5 + 2 gives 3.5, and an empty input yields ZERO.
     */
    public static final SymmetricAggregator<BigDecimal> SUM = new SymmetricAggregator<BigDecimal>() {
        @Override
        public BigDecimal aggregate(BigDecimal value1, BigDecimal value2) {
            return DecimalUtils.guardNulls(value1).add(DecimalUtils.guardNulls(value2));
        }

        @Override
        public BigDecimal emptyValue() {
            return BigDecimal.ZERO;
        }
    };

    /**
     * Multiplication adds the scales, so 1.5 × 2 gives 3.0 with scale 1. An empty input yields
     * ONE, the multiplicative identity.
     */
    public static final SymmetricAggregator<BigDecimal> PRODUCT = new SymmetricAggregator<BigDecimal>() {
        @Override
        public BigDecimal aggregate(BigDecimal value1, BigDecimal value2) {
            return DecimalUtils.guardNulls(value1).multiply(DecimalUtils.guardNulls(value2));
        }

        @Override
        public BigDecimal emptyValue() {
            return BigDecimal.ONE;
        }
    };

    /**
     * An empty input gives true, the identity of conjunction. Combining is delegated to
     * Util.nullSafeAnd.
     */
    public static final SymmetricAggregator<Boolean> AND = new SymmetricAggregator<Boolean>() {
        @Override
        public Boolean aggregate(Boolean value1, Boolean value2) {
            return Util.nullSafeAnd(value1, value2);
        }

        @Override
        public Boolean emptyValue() {
            return true;
        }
    };

    /**
     * An empty input gives false, the identity of disjunction. Combining is delegated to
     * Util.nullSafeOr.
     */
    public static final SymmetricAggregator<Boolean> OR = new SymmetricAggregator<Boolean>() {
        @Override
        public Boolean aggregate(Boolean value1, Boolean value2) {
            return Util.nullSafeOr(value1, value2);
        }

        @Override
        public Boolean emptyValue() {
            return false;
        }
    };

    /**
     * An empty input gives false. Combining is delegated to Util.nullSafeXOr.
     */
    public static final SymmetricAggregator<Boolean> XOR = new SymmetricAggregator<Boolean>() {
        @Override
        public Boolean aggregate(Boolean value1, Boolean value2) {
            return Util.nullSafeXOr(value1, value2);
        }

        @Override
        public Boolean emptyValue() {
            return false;
        }
    };


    /**
     * Unlike min(Collection), which uses Ordering.natural, this compares through
     * defaultComparator.
     */
    public static <X extends Comparable<? super X>> SymmetricAggregator<X> minAggregator() {
        return Functions.minAggregator(Functions.<X>defaultComparator());
    }

    public static <X extends Comparable<? super X>> SymmetricAggregator<X> maxAggregator() {
        return Functions.maxAggregator(Functions.<X>defaultComparator());
    }

    /**
     * Ties keep value1, the value reduced so far, so the earliest of equal minima wins. emptyValue
     * is null, so an empty input gives null.
     */
    public static <X> SymmetricAggregator<X> minAggregator(final Comparator<? super X> comparator) {
        return new SymmetricAggregator<X>() {
            @Override
            public X aggregate(X value1, X value2) {
                return comparator.compare(value1, value2) <= 0 ? value1 : value2;
            }

            @Override
            public X emptyValue() {
                return null;
            }
        };
    }

    /**
     * This also uses >= 0, so ties keep the earlier element: max over [2, 5, 5] returns the first
     * 5.
     */
    public static <X> SymmetricAggregator<X> maxAggregator(final Comparator<? super X> comparator) {
        return new SymmetricAggregator<X>() {
            @Override
            public X aggregate(X value1, X value2) {
                return comparator.compare(value1, value2) >= 0 ? value1 : value2;
            }

            @Override
            public X emptyValue() {
                return null;
            }
        };
    }

    /**
     * Wraps ComparatorUtil.naturalNullsFirst in a lambda, so that comparator is fetched on every
     * comparison.
     */
    public static <X extends Comparable<? super X>> Comparator<X> defaultComparator() {
        return (o1, o2) -> ComparatorUtil.naturalNullsFirst().compare(o1, o2);
    }


    /**
     * Ordering.natural throws NullPointerException when comparing a null, so null elements fail
     * here unless the collection has exactly one element. An empty collection returns null.
     */
    public static <X extends Comparable<? super X>> X min(Collection<X> collection) {
        return aggregate(collection, minAggregator(Ordering.<X>natural()));
    }


    public static <X extends Comparable<? super X>> X max(Collection<X> collection) {
        return aggregate(collection, maxAggregator(Ordering.<X>natural()));
    }

    public static <X> X min(Collection<X> collection, Comparator<? super X> comparator) {
        SymmetricAggregator<X> minAggregator = Functions.minAggregator(comparator);
        return aggregate(collection, minAggregator);
    }

    public static <X> X max(Collection<X> collection, Comparator<? super X> comparator) {
        SymmetricAggregator<X> maxAggregator = Functions.maxAggregator(comparator);
        return aggregate(collection, maxAggregator);

    }

    /**
     * transform runs on both arguments at every comparison, with no caching, so keep it cheap when
     * this comparator drives a sort.
     */
    public static <X, Y> Comparator<X> transformComparator(final Comparator<Y> comparator, final Function<? super X, ? extends Y> transform) {
        return (x1, x2) -> comparator.compare(transform.apply(x1), transform.apply(x2));
    }


    /**
     * Works like the overload above, with ComparatorUtil.naturalNullsFirst comparing the
     * transformed keys.
     */
    public static <X, Y extends Comparable<? super Y>> Comparator<X> transformComparator(final Function<? super X, ? extends Y> transform) {
        return (x1, x2) -> ComparatorUtil.<Y>naturalNullsFirst().compare(transform.apply(x1), transform.apply(x2));
    }

    /**
     * The transformed view is lazy, so fun is applied while CollectionsUtil.countUnique iterates.
     */
    public static <T> int countUnique(Iterable<T> values, Function<? super T, ?> fun) {
        return CollectionsUtil.countUnique(Iterables.transform(values, fun));
    }


    /**
     * Appends into and returns the same StringBuilder, adding a separator only when the builder
     * already has text. So ["", "a"] with "," gives "a", because the length is still 0 after the
     * empty string. A null string appends the text "null".
     */
    public static Aggregator<String, StringBuilder> stringsAppender(final String separator) {
        return new Aggregator<String, StringBuilder>() {
            @Override
            public StringBuilder aggregate(StringBuilder value1, String value2) {
                if (value1.length() > 0) {
                    value1.append(separator);
                }

                return value1.append(value2);
            }

            @Override
            public StringBuilder emptyValue() {
                return new StringBuilder();
            }
        };
    }

    /**
     * Same as transformToMultiMap, with the key taken from function.
     */
    public static <K, V> Multimap<K, V> split(Collection<V> elements, Function<? super V, K> function) {
        return transformToMultiMap(elements, function);
    }

    /**
     * Each item first replaces the stored value, and when a previous non-null value existed,
     * aggregate(old, new) is stored instead. Keying ["apple", "avocado"] by first letter keeps
     * "apple" with firstElementAggregator and "avocado" with lastElementAggregator. A previous
     * null value is overwritten without aggregation.
     */
    public static <T, K> Map<K, T> transformToMap(Collection<T> items, Function<? super T, ? extends K> function, Aggregator<T, T> duplicateValuesAggregator) {
        Map<K, T> result = Maps.newHashMap();

        for (T item : items) {
            K key = function.apply(item);
            T oldValue = result.put(key, item);
            if (oldValue != null) {
                T aggregatedValue = duplicateValuesAggregator.aggregate(oldValue, item);
                result.put(key, aggregatedValue);
            }
        }

        return result;
    }

    public static <K, V> Multimap<K, V> transformToMultiMap(Collection<V> elements, Function<? super V, ? extends K> function) {
        // HashMultimap stores each key-value pair once, so equal elements under the same key
        // collapse, and input order is not kept.
        Multimap<K, V> result = HashMultimap.create();
        for (V t : elements) {
            result.put(function.apply(t), t);
        }
        return result;
    }

    /**
     * When two keys transform to the same K1, the entry visited later in the source map's
     * iteration order wins.
     */
    public static <K, V, K1> Map<K1, V> transformKeys(Map<K, V> map, Function<? super K, ? extends K1> transform) {
        Map<K1, V> result = new HashMap<K1, V>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            result.put(transform.apply(entry.getKey()), entry.getValue());
        }

        return result;
    }


    public static <K, V, V1> Map<K, V1> transformValues(Map<K, V> map, Function<? super V, ? extends V1> transform) {
        Map<K, V1> result = new HashMap<K, V1>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            result.put(entry.getKey(), transform.apply(entry.getValue()));
        }

        return result;
    }

    @NotNull
    public static <K, V, K1, V1> Map<K1, V1> transformMap(@NotNull Map<K, V> map, @NotNull Function<? super K, ? extends K1> keyTransformer,
                                                          @NotNull Function<? super V, ? extends V1> valueTransformer) {
        Map<K1, V1> result = new HashMap<K1, V1>();
        // Key collisions resolve as in transformKeys: the entry visited later by forEach wins.
        map.forEach((key, value) -> result.put(keyTransformer.apply(key), valueTransformer.apply(value)));
        return result;
    }


    /**
     * This is eager and sized up front, unlike collectionFunction, which returns a lazy view.
     */
    public static <K, V> Collection<V> transform(Collection<K> collection, Function<? super K, V> function) {
        Collection<V> transformed = new ArrayList<>(collection.size());
        for (K k : collection) {
            transformed.add(function.apply(k));
        }

        return transformed;
    }

    /**
     * Aggregates multiple maps of type K -> V to single map of type K -> S.
     * Example:
     * aggregate({y -> 2, z -> 3}), {x -> 4, y -> 3}) == { x -> 4, y -> 5, z -> 3}
     * aggregate({y -> 2, u -> 3}), {x -> 4, u -> 7}) == { x -> 4, y -> 2, u -> 10}
     *
     * @param aggregator aggregator
     * @param maps       maps
     * @param <K>        key type
     * @param <V>        value type
     * @param <S>        aggregate type
     * @return aggregate map
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <K, V, S> Map<K, S> aggregateValues(Aggregator<V, S> aggregator, Map<? extends K, ? extends V>... maps) {
        // Symmetric aggregators go to aggregateValuesSymmetric, so the first value for a key is
        // stored as is and emptyValue() is never used.
        if (aggregator instanceof SymmetricAggregator) {
            return (Map) aggregateValuesSymmetric((SymmetricAggregator<V>) aggregator, maps);
        } else {
            Map<K, S> result = new HashMap<K, S>();
            for (Map<? extends K, ? extends V> map : maps) {
                for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
                    K k = entry.getKey();
                    V v = entry.getValue();

                    // Uses containsKey rather than checking get for null, so a key whose aggregate
                    // is null keeps folding from null instead of restarting at emptyValue(). With
                    // countingAggregator, maps {a→x} and {a→y, b→z} give {a→2, b→1}.
                    S prevSum = result.containsKey(k) ? result.get(k) : aggregator.emptyValue();
                    S newSum = aggregator.aggregate(prevSum, v);

                    result.put(k, newSum);
                }
            }

            return result;
        }
    }

    /**
     * Same as aggregateValues for symmetric operations
     *
     * @param aggregator aggregator
     * @param maps       maps
     * @param <K>        key type
     * @param <V>        value type
     * @return aggregate map
     */
    @SafeVarargs
    public static <K, V> Map<K, V> aggregateValuesSymmetric(SymmetricAggregator<V> aggregator, Map<? extends K, ? extends V>... maps) {
        Map<K, V> result = new HashMap<K, V>();
        for (Map<? extends K, ? extends V> map : maps) {
            for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
                K k = entry.getKey();
                V v = entry.getValue();

                // Maps are merged in argument order, so with lastElementAggregator the value from
                // the last map containing the key wins.
                if (result.containsKey(k)) {
                    V prevSum = result.get(k);
                    V newSum = aggregator.aggregate(prevSum, v);
                    result.put(k, newSum);
                } else {
                    result.put(k, v);
                }
            }
        }

        return result;
    }

    /**
     * Ignores the element itself and adds one to the running Integer, starting from 0.
     */
    public static <X> Aggregator<X, Integer> countingAggregator() {
        return new Aggregator<X, Integer>() {
            @Override
            public Integer aggregate(Integer value1, X value2) {
                return value1 + 1;
            }

            @Override
            public Integer emptyValue() {
                return 0;
            }
        };
    }

    /**
     * Keeps the first non-null value, so [null, b, c] yields b.
     */
    public static <X> SymmetricAggregator<X> firstElementAggregator() {
        return new SymmetricAggregator<X>() {
            @Override
            public X aggregate(X value1, X value2) {
                return value1 == null ? value2 : value1;
            }

            @Override
            public X emptyValue() {
                return null;
            }
        };
    }

    /**
     * Always takes the newest value, even null, so [a, null] yields null.
     */
    public static <X> SymmetricAggregator<X> lastElementAggregator() {
        return new SymmetricAggregator<X>() {
            @Override
            public X aggregate(X value1, X value2) {
                return value2;
            }

            @Override
            public X emptyValue() {
                return null;
            }
        };
    }

    public static <I, O> Function<Collection<I>, Collection<O>> collectionFunction(final Function<I, O> function) {
        // Collections2.transform returns a lazy view. The function is reapplied each time the view
        // is read, and the view reflects later changes to the input.
        return is -> Collections2.transform(is, function);
    }

    /**
     * Select first element from iterable, such that predicate return true for this element
     *
     * @param elements   iterable elements
     * @param predicate predicate
     * @param <T>        type of elements
     * @return first element
     */
    @Nullable
    public static <T> T chooseFirst(@NotNull Iterable<? extends T> elements, @NotNull Predicate<? super T> predicate) {
        for (T element : elements) {
            if (predicate.apply(element))
                return element;
        }

        // null is returned both when nothing matches and when the matching element is itself null.
        return null;
    }


}
