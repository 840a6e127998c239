/*
 * Static helpers for Java collections: sorting copies, building and reshaping maps, picking first
 * or last elements, null-tolerant sizes, and comparator-based equality and containment. Several
 * factory methods return lazy iterators, implemented as private nested classes that wrap a source
 * iterator. Most of these use Guava's PeekingIterator, so a run of elements can be inspected
 * before it is consumed. The class holds no state of its own, and each iterator keeps only its
 * cursor over the source. Many helpers return the argument itself, a view or an immutable
 * collection rather than a fresh copy, so callers must check what they got before mutating it.
 */
package resto.utils.collect;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Supplier;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.set.AbstractSortedSetDecorator;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoAssert;
import resto.RestoException;
import resto.db.ResultProcessor;
import resto.utils.Exceptions;
import resto.utils.Pair;
import resto.utils.PairedList;
import resto.utils.reflect.ReflectionUtil;

public final class CollectionsUtil {
	/**
	 * Private constructor: the class holds only static helpers and is never instantiated.
	 */
	private CollectionsUtil() {}
	
	/**
	 * Возвращает отсортированную копию коллекции, исходная коллекция не изменяется.
	 */
	@NotNull
	public static <T> List<T> sortCopy(@NotNull Comparator<T> comparator, @NotNull Collection<T> elements) {
		List<T> result;
		try {
			// The sort runs on a fresh copy, so elements keeps its order even when the comparator
			// throws partway through.
			result = new ArrayList<T>(elements);
			result.sort(comparator);
		} catch (IllegalArgumentException e) {
			// Для нетранзитивного компаратора сортировка бросает "Comparison method violates its general contract!".
			// Для небольших коллекций результат проверки транзитивности прикрепляется к исключению.
            if (e.getMessage() != null && e.getMessage().contains("Comparison method violates its general contract!")
                    && elements.size() < 1000) {
				// The transitivity check is attached as a suppressed error rather than thrown, so
				// the caller still gets the original IllegalArgumentException; inputs of 1000 or
				// more elements skip the check to keep the extra diagnostics bounded.
				try {
                    RestoAssert.assertComparatorTransitive(comparator, elements);
				} catch (AssertionError ae) {
					e.addSuppressed(ae);
				}
			}
			// Every IllegalArgumentException is rethrown, with or without the attached diagnosis;
			// other exceptions from the comparator pass through untouched.
			throw e;
		}
		
		return result;
	}
	
	/** Создает мапу из списка ключей. Используется когда нужно много ключей на одно значение. */
	@NotNull
	public static <K, V> Map<K, V> createMapManyToOne(@Nullable V value, @NotNull Collection<K> keys) {
		// Every key maps to the same value instance; duplicate keys collapse into one entry, and a
		// null value is accepted by HashMap.
		HashMap<K, V> result = new HashMap<K, V>();
		for (K key : keys) {
			result.put(key, value);
		}
		return result;
	}
	
	/** Создает мапу из списка ключей. Используется когда нужно много ключей на одно значение. */
	@SafeVarargs
	@NotNull
	public static <K, V> Map<K, V> createMapManyToOne(@Nullable V value, @NotNull K... keys) {
		// Same as the collection overload; an empty array gives an empty mutable map.
		HashMap<K, V> result = new HashMap<K, V>();
		for (K key : keys) {
			result.put(key, value);
		}
		return result;
	}
	
	/** Возвращает новый список с уникальными элементами из list. Сравнение - через equals */
	@NotNull
	public static <T> List<T> filterDuplicates(@NotNull Collection<T> list) {
		// LinkedHashSet drops later equal elements and keeps each first occurrence in its original
		// position, e.g. [b, a, b, c] becomes [b, a, c].
		return new ArrayList<T>(new LinkedHashSet<T>(list));
	}
	
	/** Возвращает мапу с key-value парами, перечисленными в аргументах (в Pair), в порядке их перечисления */
	@SafeVarargs
	@NotNull
	public static <K, V> Map<K, V> asMap(@NotNull Pair<? extends K, ? extends V>... keyValuePairs) {
		// LinkedHashMap keeps insertion order; if a key repeats, the later pair's value wins but
		// the key stays at its first position, e.g. (a,1),(b,2),(a,3) gives {a=3, b=2}.
		Map<K, V> result = Maps.newLinkedHashMap();
		for (Pair<? extends K, ? extends V> pair : keyValuePairs) {
			result.put(pair.getFirst(), pair.getSecond());
		}
		return result;
	}
	
	/** Возвращает list из элементов первого списка, спаренных с элементами второго.
	 * Например, с аргументами ([1, 2], ['a', 'b']) вы получите [Pair(1, 'a'), Pair(2, 'b')] */
	@NotNull
	public static <T, S> List<Pair<T, S>> pairs(@NotNull List<T> firstList, @NotNull List<S> secondList) {
		// The pairing is delegated to PairedList, which receives both lists directly rather than
		// copies made here.
		return new PairedList<T, S>(firstList, secondList);
	}
	
	/**
	 * Возвращает обертку над SortedSet, которая запрещает изменения и перед каждым вызовом
	 * проверяет, что исходное множество не было изменено.
	 */
	@NotNull
	@SuppressWarnings({"unchecked", "JavaDoc"})
	public static <T> SortedSet<T> createSnapshot(@NotNull final SortedSet<T> set) {
		return new AbstractSortedSetDecorator(set) {
			// Iterator taken at construction; advancing it later makes a fail-fast set
			// implementation throw ConcurrentModificationException if the set changed in between.
			private Iterator savedIterator = set.iterator();
			private final boolean wasEmpty = set.isEmpty();
			
			private void assertNotModified() {
				// A switch between empty and non-empty is caught by the saved flag, because an
				// empty set gives the saved iterator no element to advance over.
				if (super.isEmpty() ^ wasEmpty)
					throw new ConcurrentModificationException();
				if (!wasEmpty) {
					// Сохраненный итератор бросит ConcurrentModificationException, если множество изменилось
					savedIterator.next();
					// A fresh iterator replaces the consumed one, so the next check covers changes
					// made after this one.
					savedIterator = set.iterator();
				}
			}
			
			@Override
			@NotNull
			public SortedSet subSet(Object fromElement, Object toElement) {
				assertNotModified();
				// Range views come from the decorator over the same set, so they see later changes
				// to it and are plain sorted sets without these checks.
				return super.subSet(fromElement, toElement);
			}
			
			@Override
			@NotNull
			public SortedSet headSet(Object toElement) {
				assertNotModified();
				return super.headSet(toElement);
			}
			
			@Override
			@NotNull
			public SortedSet tailSet(Object fromElement) {
				assertNotModified();
				return super.tailSet(fromElement);
			}
			
			@Override
			public Object first() {
				assertNotModified();
				return set.first();
			}
			
			@Override
			public Object last() {
				assertNotModified();
				return set.last();
			}
			
			@Override
			public boolean isEmpty() {
				assertNotModified();
				return set.isEmpty();
			}
			
			@NotNull
			@Override
			public Iterator iterator() {
				assertNotModified();
				return set.iterator();
			}
			
			@Override
			public boolean add(Object o) {
				// Every single-element and bulk mutator throws UnsupportedOperationException
				// instead of reaching the underlying set.
				throw new UnsupportedOperationException();
			}
			
			@Override
			public boolean addAll(@NotNull Collection c) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public void clear() {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public boolean contains(Object object) {
				assertNotModified();
				return set.contains(object);
			}
			
			@Override
			public boolean remove(Object object) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public int size() {
				assertNotModified();
				return set.size();
			}
			
			@Override
			public boolean containsAll(@NotNull Collection c) {
				assertNotModified();
				return set.containsAll(c);
			}
			
			@Override
			public boolean removeAll(@NotNull Collection c) {
				throw new UnsupportedOperationException();
			}
			
			@Override
			public boolean retainAll(@NotNull Collection c) {
				throw new UnsupportedOperationException();
			}
		};
	}
	
	/** Попытка понять класс-общий-для-всех-элементов, который будет типизацией нашей коллекции. */
	@Nullable
	public static Class<?> tryGetElementType(@Nullable Collection<?> collection) {
		if (collection == null)
			return null;
		
		// The common class starts at the first non-null element's class and climbs getSuperclass
		// until it accepts each later element. Only the class chain is walked, so Integer and Long
		// give Number, while Integer and String give Object even though both implement Comparable.
		// Null, empty or all-null input gives null.
		Class<?> commonClass = null;
		for (Object element : collection) {
			if (element == null)
				continue;
			
			if (commonClass == null)
				commonClass = element.getClass();
			else
				while (!commonClass.isAssignableFrom(element.getClass()))
					commonClass = commonClass.getSuperclass();
		}
		
		return commonClass;
	}
	
	@NotNull
	public static <T> Collection<T> filterElementsOfType(@NotNull Class<? extends T> cls,
	                                                     @NotNull Collection<?> collection) {
		List<T> list = Lists.newArrayList();
		for (Object value : collection) {
			// Null elements pass the filter and are kept; non-null elements are kept when they are
			// instances of cls or a subclass, in source order.
			if (value != null && !cls.isAssignableFrom(value.getClass()))
				continue;
			//noinspection unchecked
			list.add((T) value);
		}
		return list;
	}
	
	@SafeVarargs
	@NotNull
	public static <T> T firstNotNullStrict(@NotNull T... variants) {
		for (T v : variants)
			if (v != null)
				return v;
		
		// Reached only when every argument is null, including the empty-array case where the
		// message reports 0.
		throw RestoException.format("All %d arguments are null", variants.length);
	}
	
	/**
	 * Первый непустой элемент. Null только если все null.
	 */
	@SafeVarargs
	@Nullable
	public static <T> T firstNotNull(@NotNull T... variants) {
		for (T v : variants)
			if (v != null)
				return v;
		
		return null;
	}
	
	@Nullable
	public static <T> T firstNotNull(Collection<T> variants) {
		// Scans in the collection's own iteration order; the collection itself must not be null.
		for (T v : variants)
			if (v != null)
				return v;
		
		return null;
	}
	
	@Contract("_, !null -> !null; _, null -> null")
	@Nullable
	public static <T> List<String> abbreviate(final int max, @Nullable Collection<T> variants) {
		if (variants == null) return null;
		// Example: max 2 over [a, b, c, d] gives ["a", "b", "2 more..."], while max 5 gives all
		// four strings and no suffix. A negative max makes Stream.limit throw
		// IllegalArgumentException, and each kept element must be non-null because toString is
		// called on it.
		int formattedSize = Math.min(max, variants.size());
		List<String> formatted = variants.stream().limit(formattedSize).map(Object::toString).collect(Collectors.toList());
		if (variants.size() > max) formatted.add(String.format("%d more...", variants.size() - max));
		return formatted;
	}
	
	/**
	 * Множество со слабыми ссылками.
	 */
	@NotNull
	public static <T> Set<T> newWeakHashSet() {
		// Backed by WeakHashMap, so an element vanishes once nothing else strongly references it;
		// membership uses equals and hashCode, and the set is not synchronized.
		return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
	}
	
	/**
	 * Собирает все оставшиеся элементы итератора в новый список.
	 */
	public static <T> List<T> collect(Iterator<T> iterator) {
		ArrayList<T> list = new ArrayList<T>();
		// Drains the iterator: afterwards it is exhausted, and a later call on it adds nothing.
		collect(iterator, list);
		return list;
	}
	
	public static <T> void collect(Iterator<T> iterator, Collection<T> collection) {
		// Elements are added in iteration order; the target collection decides what happens to
		// duplicates.
		while (iterator.hasNext())
			collection.add(iterator.next());
	}
	
	@NotNull
	public static <T> Set<T> singletonOrEmptySet(@Nullable T value) {
		// Both branches return immutable sets, so callers must copy before adding.
		return value != null ? Collections.singleton(value) : Collections.<T>emptySet();
	}
	
	public static boolean containsAny(Set<?> set, Collection<?> collection) {
		// Delegates to Commons Collections; true when at least one element of collection is in
		// set.
		return CollectionUtils.containsAny(set, collection);
	}
	
	public static boolean containsAll(Set<?> set, Collection<?> collection) {
		return set.containsAll(collection);
	}

	public static <E> boolean containsAll(
			@NotNull Collection<E> big, @NotNull Collection<E> small, @NotNull Comparator<E> comparator) {
		// The same instance short-circuits to true. If small is larger than big, it can never be
		// fully matched, because each big element is paired at most once.
		if (big == small) return true;
		if (small.size() > big.size()) return false;

		// Records the big elements already paired with some small element, so two equal elements
		// in small need two separate matches in big; the nested scan costs O(|small| × |big|).
		Set<E> matchedElements = new IdentityHashSet<>();
		for (E smallE : small) {
			boolean match = false;
			for (E bigE : big) {
				if (matchedElements.contains(bigE)) continue;

				boolean bigIsNull = bigE == null;
				boolean smallIsNull = smallE == null;
				// Nulls match only nulls and never reach the comparator; non-null pairs match when
				// compare returns 0.
				if (bigIsNull ? smallIsNull : !smallIsNull && comparator.compare(bigE, smallE) == 0) {
					matchedElements.add(bigE);
					match = true;
					break;
				}
			}

			if (!match) return false;
		}

		// Don't you dare to use 'matchedElements.size() == big.size()'
		// since {A, B} could be contained in {A, B, B}
		return true;
	}

	/**
	 * Убрать последовательные элементы, равные предыдущему.
	 * Если нужно убрать из списка все одинаковые, сортируйте его!
	 */
	public static <T> Iterator<T> filterSubsequentDuplicates(Iterator<T> iterator) {
		// Example: [1, 1, 2, 1] yields 1, 2, 1, since each element is compared with equals only
		// against its neighbour.
		return new DuplicatesFilteringIterator<T>(iterator);
	}

	/**
	 * Упорядочение по зависимости друг от друга.
	 * Соответствие A → B в dependencies говорит о том, что элемент A должен следовать за элементом B.
	 * Одному элементу может соответствовать много B.
	 *
	 * @return Элементы: менее зависимые - в начале, более зависимые - в конце;
	 *         без зависимостей для [a,b,c,d] порядок на выходе произвольный.
	 */
	public static <T> List<T> getSortedByDependency(Collection<T> collection,
	                                                Multimap<T, T> dependencies,
	                                                boolean allowCycles) {
		// Works on copies, so the caller's collection and multimap are left unchanged.
		Set<T> elementsLeft = Sets.newHashSet(collection);
		Multimap<T, T> dependenciesLeft = HashMultimap.create(dependencies);
		List<T> classesOrderedTemp = new LinkedList<T>();

		// Пока остались необработанные элементы, алгоритм продолжается
		while (!elementsLeft.isEmpty()) {
			// Each outer pass starts from an arbitrary remaining element and follows its first
			// remaining dependency edge until it reaches an element with no remaining
			// dependencies; that element is then emitted.
			T element = elementsLeft.iterator().next();
			LinkedHashSet<T> path = new LinkedHashSet<T>();
			path.add(element);

			// пока у элемента есть зависимости
			while (!dependenciesLeft.get(element).isEmpty()) {
				// Исследуем граф.
				element = dependenciesLeft.get(element).iterator().next();

				// path keeps the current walk in order, and meeting an element already on it means
				// the walk has closed a cycle.
				if (!path.contains(element)) {
					path.add(element);
				} else if (allowCycles) {
					// With cycles allowed, the repeated element is emitted even though it still
					// has dependencies, which breaks the cycle for later passes.
					break;
				} else {
					// "откатываем назад" path, чтобы сообщить обнаруженный цикл
					while (!path.isEmpty() && !Objects.equal(firstOf(path), element))
						path.remove(firstOf(path));
					// The exception message lists the path and the repeated element.
					throw Exceptions.illegalArgument("Entity class cyclic dependence: %s->%s", path, element);
				}
			}

			elementsLeft.remove(element);
			// Removing the emitted element from every dependency list can leave its dependents
			// with none, so they become emittable later. Example: with A→B and B→C, a walk from A
			// visits A, B, C; C is emitted first, then B, then A, giving [C, B, A].
			dependenciesLeft.values().removeAll(Collections.singleton(element));
			classesOrderedTemp.add(element);
		}

		return classesOrderedTemp;
	}

	public static <T> T firstOf(Collection<T> collection) {
		if (collection.isEmpty())
			throw new IndexOutOfBoundsException("Empty collection");

		// List and SortedSet get direct access; any other collection gives the first element of
		// its iterator.
		if (collection instanceof List)
			return ((List<T>) collection).get(0);
		if (collection instanceof SortedSet)
			return ((SortedSet<T>) collection).first();

		return collection.iterator().next();
	}

	@Nullable
	public static <T> T firstOrNull(Collection<T> collection) {
		if (collection.isEmpty())
			return null;

		// The collection is non-empty here, so firstOf cannot throw for emptiness; a null first
		// element comes back as null, the same result as for an empty collection.
		return firstOf(collection);
	}

	public static <T> T lastOf(Collection<T> collection) {
		if (collection.isEmpty())
			throw new IndexOutOfBoundsException("Empty collection");

		if (collection instanceof List)
			return ((List<T>) collection).get(collection.size() - 1);
		if (collection instanceof SortedSet)
			return ((SortedSet<T>) collection).last();

		// Other collections are walked to the end, so this costs O(n); the do-while is safe
		// because emptiness was ruled out above.
		Iterator<T> it = collection.iterator();
		T t;
		do {
			t = it.next();
		} while (it.hasNext());
		return t;
	}

	@Nullable
	public static <T> T lastOrNull(Collection<T> collection) {
		if (collection.isEmpty())
			return null;

		// As with firstOrNull, a null last element looks the same as an empty collection.
		return lastOf(collection);
	}

	/**
	 * @param collection Коллекция для обхода в обратном порядке.
	 * @return Итератор в обратном порядке. Для коллекций, не являющихся List или SortedSet, создается копия.
	 */
	public static <T> Iterator<T> descendingIterator(Collection<? extends T> collection) {
		// NavigableSet is tested before SortedSet because it extends SortedSet and offers a native
		// descending iterator.
		if (collection instanceof NavigableSet)
			return ((NavigableSet<T>) collection).descendingIterator();

		if (collection instanceof SortedSet)
			return new SortedSetDescendingIterator<>((SortedSet<T>) collection);

		if (collection instanceof List)
			return Lists.reverse((List<T>) collection).iterator();

		// Other collections are copied once, fixing their current iteration order, and the copy is
		// walked backwards; later changes to the source are not seen.
		return Lists.reverse(new ArrayList<T>(collection)).iterator();
	}

	/**
	 * Преобразователь последовательности объектов в последовательность групп подряд идущих элементов с равным ключом.
	 *
	 * @param groupFunction converter from T to key. Keys should have equals defined.
	 *                      Warning! this converter should be stable, i.e. each object apply to same key.
	 */
	public static <T> Iterator<List<T>> groupingIterator(Iterator<T> iterator, Function<T, ?> groupFunction) {
		// Only neighbours are grouped: keys a, a, b, a give groups [a, a], [b], [a]. Keys are
		// compared with Objects.equal, so null keys group together.
		return new GroupingIterator<T>(iterator, groupFunction);
	}

	/**
	 * Разворачивает итератор по спискам в итератор по элементам.
	 * Обратная операция для groupingIterator.
	 */
	public static <T> Iterator<T> ungroupingIterator(@NotNull Iterator<? extends Iterable<T>> iterator) {
		return new UngroupingIterator<>(iterator);
	}

	public static <T> Iterator<T> processingIterator(Iterator<T> iterator, ResultProcessor<? super T> processor) {
		// Each element is handed to processor at the moment next returns it, so elements that are
		// never read are never processed.
		return new ProcessingIterator<>(iterator, processor);
	}

	public static int countUnique(Iterable<?> collection) {
		// Counts distinct elements by equals and hashCode; null counts as one value.
		return Sets.newHashSet(collection).size();
	}

	/** Возвращает Iterable по first, а затем по others. */
	public static Iterable<String> concat(String first, String... others) {
		Set<String> firstSet = Collections.singleton(first);
		// others is wrapped by Arrays.asList, a view over the varargs array, so nothing is copied;
		// with no others, the singleton alone is returned.
		return others.length == 0 ? firstSet : Iterables.concat(firstSet, Arrays.asList(others));
	}

	/* Hash independent from the order of set elements */
	public static int getOrderIndependentHashCode(Collection<?> collection) {
		// XOR of element hashes, so order does not matter, but equal pairs cancel: [x, x] hashes
		// to 0 like an empty collection. Nulls and a null collection also contribute 0.
		int hash = 0;
		if (collection == null) { return hash; }
		for (Object item : collection) {
			if (item == null) { continue; }
			hash = hash ^ item.hashCode();
		}
		return hash;
	}

	/** Создает 2ух-уровневую вложенную структуру карт из одной, 1-го уровня. */
	@NotNull
	public static <X, Y, Z> Map<X, Map<Y, Z>> createNestedMap(@NotNull Map<Pair<X, Y>, Z> pairMap) {
		// Splits each Pair key into an outer first and an inner second, e.g. {(1, a)=v, (1, b)=w}
		// becomes {1={a=v, b=w}}.
		return createNestedMap(pairMap, Pair.<X, Y>functionFirst(), Pair.<X, Y>functionSecond());
	}

	/**
	 * Создает 2ух-уровневую вложенную структуру карт из одной, 1-го уровня.
	 * Методы преобразования ключей передаются параметрами.
	 * @param functionOuter преобразователь ключей 1-го уровня
	 * @param functionInner преобразователь ключей 2-го уровня
	 */
	@NotNull
	public static <K, K1, K2, V> Map<K1, Map<K2, V>> createNestedMap(
			@NotNull Map<K, V> map,
			@NotNull Function<K, K1> functionOuter,
			@NotNull Function<K, K2> functionInner) {
		Map<K1, Map<K2, V>> nestedMap = Maps.newHashMap();
		for (Map.Entry<K, V> entry : map.entrySet()) {
			// Both key functions see the same original key. If two keys map to the same outer and
			// inner pair, the entry iterated later overwrites the earlier one, in the source map's
			// order.
			K1 k1 = functionOuter.apply(entry.getKey());
			K2 k2 = functionInner.apply(entry.getKey());
			// Inner maps are created lazily, only for outer keys that actually occur.
			Map<K2, V> ingredientCostMap = nestedMap.computeIfAbsent(k1, k -> Maps.newHashMap());
			ingredientCostMap.put(k2, entry.getValue());
		}
		return nestedMap;
	}

	/**
	 * Отрабатывает часто используемый паттерн, когда нужно просто запустить какой-либо метод, который принимает список,
	 * в то время как исходных данных нет или всего один элемент.
	 * Кейс с одним элементом обрабатывается особым образом, чтобы меньше аллоцировать память.
	 * @return nullsafe; список-аргумент возвращается как есть
	 */
	@NotNull
	public static <T> List<T> toList(@NotNull Collection<T> collection) {
		// A List argument is returned itself, not copied, so later changes to it show through the
		// result.
		if (collection instanceof List)
			return (List<T>) collection;
		// Empty and single-element inputs get immutable lists; only the general case below is
		// mutable.
		if (collection.isEmpty())
			return Collections.emptyList();
		if (collection.size() == 1)
			return Collections.singletonList(Iterables.getOnlyElement(collection));

		return new ArrayList<>(collection); // always mutable
	}

	/**
	 * Отрабатывает часто используемый паттерн, когда нужно просто запустить какой-либо метод, который принимает множество,
	 * в то время как исходных данных нет или всего один элемент.
	 * Кейс с одним элементом обрабатывается особым образом, чтобы меньше аллоцировать память.
	 * @return nullsafe; множество-аргумент возвращается как есть
	 */
	@NotNull
	public static <T> Set<T> toSet(@NotNull Collection<T> collection) {
		// A Set argument is returned itself, keeping its own equality rules and mutability.
		if (collection instanceof Set)
			return (Set<T>) collection;
		if (collection.isEmpty())
			return Collections.emptySet();
		if (collection.size() == 1)
			return Collections.singleton(Iterables.getOnlyElement(collection));

		// LinkedHashSet keeps the source iteration order and drops repeated elements, e.g. [b, a,
		// b] gives [b, a].
		return new LinkedHashSet<>(collection);
	}

	/**
	 * Copies a collection that is not a {@link Set} and has more than 7 elements into a hash set.
	 * Other collections are returned as is.
	 * @return collection for cheap {@link Collection#contains(Object)}
	 */
	@NotNull
	public static <T> Collection<T> optimizeForContains(@NotNull Collection<T> collection) {
		// Example: a list of 8 elements is copied into a HashSet, while a list of 7 or any set is
		// returned unchanged; the copy drops duplicates and is not tied to the source.
		return collection.size() > 7 && !(collection instanceof Set) ? Sets.newHashSet(collection) : collection;
	}

	/** Сумма размеров всех коллекций. NULL считаются как empty */
	@SuppressWarnings("JavaDoc")
	public static int tryGetSize(
			@Nullable Collection<?> collection,
			@Nullable Collection<?>... collections) {
		// The first collection and each vararg are sized through the single-collection overload,
		// so null entries and a null array all count as 0.
		int total = tryGetSize(collection);
		if (collections != null)
			for (Collection<?> collection1 : collections)
				total += tryGetSize(collection1);
		return total;
	}
	
	/** NULL в качестве аргумента считается коллекцией нулевой длины. */
	public static int tryGetSize(@Nullable Collection<?> collection) {
		return collection == null ? 0 : collection.size();
	}

	@Contract("null -> null; !null -> !null")
	@Nullable
	public static Integer tryGetSizeNullable(@Nullable Collection<?> collection) {
		// Unlike tryGetSize, keeps a null collection distinct from an empty one.
		return collection == null ? null : collection.size();
	}

	/** NULL в качестве аргумента считается коллекцией нулевой длины. */
	public static int tryGetSize(@Nullable Map<?, ?> map) {
		return map == null ? 0 : map.size();
	}

	@Contract("null -> null; !null -> !null")
	@Nullable
	public static Integer tryGetSizeNullable(@Nullable Map<?, ?> map) {
		return map == null ? null : map.size();
	}

	/** Supplier<Set> для создания пустого LinkedHashSet с начальной емкостью 1 */
	public static <T> Supplier<Set<T>> linkedHashSetSupplier() {
		// Default size for LinkedHashSet is 16, we need single-size one
		return () -> new LinkedHashSet<>(1);
	}

	@Nullable
	public static String toStringSizeOnly(@Nullable Object o) {
		Collection<?> collection = ReflectionUtil.softCast(Collection.class, o);
		if (o == null) return null;
		if (collection != null) return toStringSizeOnly(collection);

		// A non-null object that is not handled as a collection shows only its simple class name
		// between question marks, e.g. "?String?".
		return String.format("?%s?", o.getClass().getSimpleName());
	}

	/**
	 * Just variant of {@link #toString()}, but with collection elements size instead of itself.
	 * Could be helpful to log large sets.
	 */
	@Nullable
	public static String toStringSizeOnly(@Nullable Collection<?> collection) {
		if (collection == null) return null;
		// Empty collections get a literal placeholder, since no element type can be found.
		if (collection.isEmpty()) return "? x 0";

		Class<?> cls = tryGetElementType(collection);
		// Example: [1, 2, 3] gives "Integer x 3", [1, 2L] gives "Number x 2", and a list of two
		// nulls gives "null x 2".
		return String.format("%s x %d", cls == null ? null : cls.getSimpleName(), collection.size());
	}

	/**
	 * @return True, if both lists are equal as iterables
	 */
	public static <E> boolean equals(
			@Nullable List<E> l1, @Nullable List<E> l2,
			@NotNull Comparator<E> comparator) {
		// Two null lists are equal; a null and a non-null list are not.
		if (l1 == null || l2 == null) return l1 == l2;
		if (l1 == l2) return true;
		if (l1.size() != l2.size()) return false;

		Iterator<E> it1 = l1.iterator();
		Iterator<E> it2 = l2.iterator();
		while (it1.hasNext()) {
			E o1 = it1.next();
			E o2 = it2.next();
			// Nulls equal only nulls and never reach the comparator; the size check above ensures
			// it2 has an element whenever it1 does.
			if (o1 == null ? o2 != null : o2 == null || comparator.compare(o1, o2) != 0) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Итератор по SortedSet в порядке убывания через последовательные headSet.
	 */
	private static class SortedSetDescendingIterator<T> implements Iterator<T> {
		// save current element to remove last one at mutable set and to handle no last element case
		private final SortedSet<T> sortedSet;
		private SortedSet<T> headSet;
		private boolean currentRemoved;
		private T currentElement;
		
		
		public SortedSetDescendingIterator(SortedSet<T> sortedSet) {
			this.sortedSet = sortedSet;
			headSet = sortedSet;
		}
		
		@Override
		public boolean hasNext() {
			// The view shrinks on each next and, being a live view, also reflects changes to the
			// backing set within its range.
			return !headSet.isEmpty();
		}
		
		@Override
		public T next() {
			if (!hasNext())
				throw new NoSuchElementException();
			
			// Takes the largest element of the remaining view, then narrows the view to elements
			// strictly below it, so hasNext turns false when nothing below remains. Example: {1,
			// 2, 3} yields 3, 2, 1 through the views {1, 2}, {1} and {}.
			currentElement = headSet.last();
			if (currentRemoved)
				currentRemoved = false;
			headSet = headSet.headSet(currentElement);
			return currentElement;
		}
		
		@Override
		public void remove() {
			// repeated remove does nothing
			if (currentRemoved) return;
			
			sortedSet.remove(currentElement);
			currentRemoved = true;
		}
	}
	
	/**
	 * Итератор по группам подряд идущих элементов с равным ключом.
	 */
	private static class GroupingIterator<T> implements Iterator<List<T>> {
		private final PeekingIterator<T> peekingIterator;
		private final Function<T, ?> groupFunction;
		
		public GroupingIterator(Iterator<T> iterator, Function<T, ?> groupFunction) {
			this.groupFunction = groupFunction;
			peekingIterator = Iterators.peekingIterator(iterator);
		}
		
		@Override
		public boolean hasNext() {
			return peekingIterator.hasNext();
		}
		
		@Override
		public List<T> next() {
			// On an exhausted source this throws NoSuchElementException from the peeking iterator.
			// The first element fixes the group key, and following elements are peeked and
			// consumed only while their key equals it, so the next group's first element stays
			// unread.
			T first = peekingIterator.next();
			List<T> result = Lists.newArrayList();
			result.add(first);
			Object firstKey = groupFunction.apply(first);
			while (peekingIterator.hasNext()) {
				T element = peekingIterator.peek();
				Object key = groupFunction.apply(element);
				if (Objects.equal(firstKey, key)) {
					result.add(element);
					peekingIterator.next();
				} else
					break;
			}
			return result;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Разворачивает итератор по спискам в итератор по элементам.
	 * Обратная операция для groupingIterator.
	 */
	private static class UngroupingIterator<T> implements Iterator<T> {
		
		@NotNull
		private final PeekingIterator<? extends Iterable<T>> peekingIterator;
		
		@Nullable
		private Iterator<T> currentElements;
		
		
		public UngroupingIterator(@NotNull Iterator<? extends Iterable<T>> iterator) {
			peekingIterator = Iterators.peekingIterator(iterator);
		}
		
		@Override
		public boolean hasNext() {
			if (currentElements != null && currentElements.hasNext()) {
				return true;
			} else {
				// Empty iterables are consumed here, so hasNext is true only when a real element
				// follows. Each peeked iterable is asked for a new iterator, both here and in
				// next, so the iterables must support repeated iteration.
				while (peekingIterator.hasNext()) {
					Iterable<T> peekedIterable = peekingIterator.peek();
					if (peekedIterable.iterator().hasNext()) {
						return true;
					} else {
						peekingIterator.next();
					}
				}
				return false;
			}
		}
		
		@Override
		public T next() {
			// Starts a new inner iterator when the current one is missing or spent, skipping empty
			// iterables; if the outer iterator runs out, its next throws NoSuchElementException.
			while (currentElements == null || !currentElements.hasNext()) {
				currentElements = peekingIterator.next().iterator();
			}
			
			T nextElement = currentElements.next();
			// Dropping the spent inner iterator lets hasNext go straight to the outer iterator.
			if (!currentElements.hasNext())
				currentElements = null;
			
			return nextElement;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	
	private static class DuplicatesFilteringIterator<T> implements Iterator<T> {
		private final PeekingIterator<T> peekingIterator;
		
		public DuplicatesFilteringIterator(Iterator<T> iterator) {
			peekingIterator = Iterators.peekingIterator(iterator);
		}
		
		@Override
		public boolean hasNext() {
			return peekingIterator.hasNext();
		}
		
		@Override
		public T next() {
			if (!hasNext()) throw new NoSuchElementException();
			// Returns the first element of a run and consumes its equal neighbours at once, so the
			// next call starts at a different value.
			T first = peekingIterator.next();
			while (peekingIterator.hasNext()) {
				T next = peekingIterator.peek();
				if (Objects.equal(first, next))
					peekingIterator.next();
				else
					break;
			}
			return first;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException("Remove is unsupported by filtering iterator");
		}
	}
	
	/**
	 * Пропускает каждый элемент через ResultProcessor.
	 */
	private static class ProcessingIterator<T> implements Iterator<T> {
		
		private final Iterator<T> iterator;
		private final ResultProcessor<? super T> processor;
		
		
		public ProcessingIterator(Iterator<T> iterator, ResultProcessor<? super T> processor) {
			this.iterator = iterator;
			this.processor = processor;
		}
		
		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}
		
		@Override
		public T next() {
			T t = iterator.next();
			// The processor runs before the element is returned; if it throws, the element has
			// already been taken from the source.
			processor.process(t);
			return t;
		}
		
		@Override
		public void remove() {
			// Removal is passed to the source iterator, so it works exactly when the source
			// supports it.
			iterator.remove();
		}
	}
}
