/*
 * Runs a query body over filter collections that may exceed the database parameter limit. splitN
 * walks the filters in order and spends a shared parameter budget. Filters that fit go straight to
 * the query, at most one larger filter is cut into chunks with the body run once per chunk, and
 * filters too large even for that are checked in memory through a getter. A SplitCollector merges
 * every body result with that in-memory predicate, and split1, split2 and their lazy forms wrap
 * splitN with ToList or ToUnionIterator.
 */
package resto.db.hibernate;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.javatuples.Pair;
import org.javatuples.Tuple;
import org.javatuples.Unit;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.utils.collect.CollectionsUtil;
import resto.utils.collect.UnionIterator;
import resto.utils.log4j.RestoLogger;

public class PropertyUtil {
	private static final RestoLogger LOG = RestoLogger.getLogger();

	private PropertyUtil() {
	}

	/**
	 * filters and getters are positional tuples of equal size, and a null getter means that filter
	 * can never be checked in memory.
	 */
	public static <TReturn> SplitCollector<TReturn> splitN(
		@NotNull Tuple filters,
		@NotNull Tuple getters,
		@NotNull Function<List<PropertyValues<?>>, TReturn> body,
		@NotNull SplitCollector<TReturn> collector
	) {
		if (filters.getSize() != getters.getSize()) {
			throw RestoException.format(
				"Values and getters have different size: %d != %d",
				filters.getSize(), getters.getSize()
			);
		}
		int size = filters.getSize();

		// Worked case: a limit of 2100 and a split count of 10 give availableParams 2070, so 5000
		// values become 3 chunks of at most 2070, and above 20700 values a filter with a getter is
		// checked in memory.
		int maxQueryParamsCount = RestoServiceLocator.get(RestoCoreProperties.class).getSqlServerMaxQueryParamsCount();
		int maxQuerySplitCount = RestoServiceLocator.get(RestoCoreProperties.class).getSqlServerMaxQuerySplitCount();
		int availableParams = maxQueryParamsCount - 30; // extra space

		// Arrays.asList over a new array gives a fixed-size list of nulls, and the loop sets every
		// slot, so the body never sees a null entry.
		List<PropertyValues<?>> filtersDb = Arrays.asList(new PropertyValues[size]);
		List<List<?>> filterSplitted = null;
		int filterSplittedIndex = -1;
		Collection<Predicate<?>> filtersMemory = new ArrayList<>();
		for (int index = 0; index < size; ++index) {
			Collection<?> filter = (Collection<?>) filters.getValue(index);
			Function<?, ?> getter = (Function<?, ?>) getters.getValue(index);

			if (filter == null) {
				// -- null filter
				filtersDb.set(index, PropertyValues.ofNull());
			} else if (filter.size() <= availableParams) {
				// -- current filter fits into current request
				filtersDb.set(index, PropertyValues.ofPart(filter));
				// Each filter that fits shrinks the budget left for the filters after it, so tuple
				// order decides which filters fit.
				availableParams -= filter.size();
			} else if (filter.size() > maxQuerySplitCount * availableParams
				&& (getter != null || filterSplitted != null)) {
				// -- current filter overflows limits for split, try to filter in memory
				filtersDb.set(index, PropertyValues.ofNull());

				// Without a getter this point is reached only after an earlier split, because the
				// branch condition otherwise sends the filter to the split branch below.
				if (getter == null) {
					// no getter to filter in memory
					if (filterSplitted != null) {
						int filterSplittedSize = ((Collection<?>) filters.getValue(filterSplittedIndex)).size();
						int filterChunkSize = filterSplitted.get(0).size();
						throw RestoException.format(
							// @formatter:off
							"Cannot split filter values, another filter requires split too:" +
								" filter #%d have %d values to split in %d chunks %d each," +
								" filter #%d have %d values to split, %s",
							// @formatter:on
							filterSplittedIndex,
							filterSplittedSize,
							1 + filterSplittedSize / filterChunkSize,
							filterChunkSize, index, filter.size(),
							formatParams(filters, getters)
						);
					} else {
						// filterSplitted == null - impossible
						throw RestoException.format(
							// @formatter:off
							"Cannot split filter values, illegal state:" +
								" filter #%d have %d values to split in %d chunks %d each," +
								" but something went wrong, %s",
							// @formatter:on
							index, filter.size(),
							1 + filter.size() / availableParams, availableParams,
							formatParams(filters, getters)
						);
					}
				}

				// filter values in memory by getter
				@SuppressWarnings("unchecked")
				Set<Object> filterAsSet = (Set<Object>) CollectionsUtil.toSet(filter);

				@SuppressWarnings("unchecked")
				Function<Object, Object> getterRaw = (Function<Object, Object>) getter;

				// A result is kept only when its getter value is contained in the set built once
				// from the filter.
				filtersMemory.add(o -> filterAsSet.contains(getterRaw.apply(o)));
			} else {
				// need split
				filterSplitted = new ArrayList<>(Lists.partition(CollectionsUtil.toList(filter), availableParams));
				filterSplittedIndex = index;
				// With the budget at zero, every later non-empty filter exceeds maxQuerySplitCount
				// * 0 while a split exists, so it is checked in memory or throws if it has no
				// getter.
				availableParams = 0;

				// two numbers looks a bit awkward in every call to `body`,
				// so display them only once and hope that it will be very rare situation
				int filterSplittedSize = ((Collection<?>) filters.getValue(filterSplittedIndex)).size();
				int filterChunkSize = filterSplitted.get(0).size();
				if (LOG.isDebugEnabled()) {
					LOG.debug.format(
						// @formatter:off
						"Splitting filter values for filter #%d:" +
							" %d values in %d chunks %d each, %s",
						// @formatter:on
						filterSplittedIndex,
						filterSplittedSize,
						1 + filterSplittedSize / filterChunkSize, filterChunkSize,
						formatParams(filters, getters)
					);
				}
			}
		}

		Predicate filterInMemory = andOrAlwaysTrue(filtersMemory);
		// Without a split the body runs once; otherwise it runs once per chunk in chunk order, and
		// only the split filter's slot changes.
		if (filterSplitted == null) {
			TReturn returnValue = body.apply(filtersDb);
			collector.accept(filterInMemory, returnValue);
		} else {
			for (Collection<?> filterPart : filterSplitted) {
				// filtersDb is the same list on every call and is changed here, so a body must
				// read its entries during the call rather than keep the list.
				filtersDb.set(filterSplittedIndex, PropertyValues.ofPart(filterPart));
				TReturn returnValue = body.apply(filtersDb);
				collector.accept(filterInMemory, returnValue);
			}
		}

		return collector;
	}

	@NotNull
	@SuppressWarnings("unchecked")
	private static Predicate andOrAlwaysTrue(@NotNull final Collection<Predicate<?>> predicates) {
		// With no in-memory filters every result passes; otherwise a result must satisfy all
		// predicates, and allMatch stops at the first failure.
		return predicates.isEmpty()
			? o -> true
			: o -> predicates.stream().allMatch(predicate -> ((Predicate<Object>) predicate).test(o));
	}

	@NotNull
	private static String formatParams(@NotNull final Tuple filters, @NotNull final Tuple getters) {
		// Used only in exception and debug text: filters go through
		// CollectionsUtil.toStringSizeOnly and getters through String.valueOf, so a missing getter
		// prints as "null".
		return String.format(
			"filters: %s, getters: %s",
			filters.toList().stream().map(CollectionsUtil::toStringSizeOnly).collect(Collectors.toList()),
			getters.toList().stream().map(o -> String.valueOf(o)).collect(Collectors.toList())
		);
	}

	/**
	 * <p>
	 * Вспомогательный интерфейс для split1.
	 * <code>
	 * Collection<TResult> apply(PropertyValues<TValue> values);
	 * </code>
	 * </p>
	 *
	 * @param <TValue>  {@link TValue}
	 * @param <TResult> {@link TResult}
	 * @see PropertyUtil#split1(Collection, Split1Body)
	 */
	@FunctionalInterface
	public interface Split1Body<TValue, TResult>
		extends Function<PropertyValues<TValue>, Collection<TResult>> {
	}

	/**
	 * Body of split1 in the older form: invoke gets one part of the filter values (raw, so it fits
	 * a filter of any element type) and returns the rows for that part.
	 */
	@SuppressWarnings("rawtypes")
	public abstract static class Closure1<TResult> implements Split1Body {
		public abstract List<TResult> invoke(PropertyValues values);

		@Override
		public Collection<TResult> apply(Object values) {
			return invoke((PropertyValues) values);
		}
	}

	/**
	 * <p>
	 * Вспомогательный интерфейс для lazySplit1.
	 * <code>
	 * Iterator<TResult> apply(PropertyValues<TValue> values);
	 * </code>
	 * </p>
	 *
	 * @param <TValue>  {@link TValue}
	 * @param <TResult> {@link TResult}
	 * @see PropertyUtil#lazySplit1(Collection, LazySplit1Body)
	 */
	@FunctionalInterface
	public interface LazySplit1Body<TValue, TResult>
		extends Function<PropertyValues<TValue>, Iterator<TResult>> {
	}

	/**
	 * <p>
	 * Вспомогательный интерфейс для split2.
	 * <code>
	 * Collection<TResult> apply(PropertyValues<TValue1> values1, PropertyValues<TValue2> values2);
	 * </code>
	 * </p>
	 *
	 * @param <TValue1> {@link TValue1}
	 * @param <TValue2> {@link TValue2}
	 * @param <TResult> {@link TResult}
	 * @see PropertyUtil#split2(Collection, Collection, Function, Split2Body)
	 */
	@FunctionalInterface
	public interface Split2Body<TValue1, TValue2, TResult>
		extends BiFunction<PropertyValues<TValue1>, PropertyValues<TValue2>, Collection<TResult>> {
		@Override
		Collection<TResult> apply(
			@NotNull PropertyValues<TValue1> values1,
			@NotNull PropertyValues<TValue2> values2
		);
	}

	/**
	 * <p>
	 * Вспомогательный интерфейс для lazySplit2.
	 * <code>
	 * Iterator<TResult> apply(PropertyValues<TValue1> values1, PropertyValues<TValue2> values2);
	 * </code>
	 * </p>
	 *
	 * @param <TValue1> {@link TValue1}
	 * @param <TValue2> {@link TValue2}
	 * @param <TResult> {@link TResult}
	 * @see PropertyUtil#lazySplit2(Collection, Collection, Function, LazySplit2Body)
	 */
	@FunctionalInterface
	public interface LazySplit2Body<TValue1, TValue2, TResult>
		extends BiFunction<PropertyValues<TValue1>, PropertyValues<TValue2>, Iterator<TResult>> {
		@Override
		Iterator<TResult> apply(
			@NotNull PropertyValues<TValue1> values1, 
			@NotNull PropertyValues<TValue2> values2
		);
	}

	/**
	 * <p>
	 * Вспомогательный интерфейс для splitN.
	 * <code>
	 * void accept(Predicate<?> predicate, TReturn returnValue);
	 * </code>
	 * </p>
	 *
	 * @param <TReturn> {@link TReturn}
	 * @see PropertyUtil#splitN(Tuple, Tuple, Function, SplitCollector)
	 */
	public interface SplitCollector<TReturn> extends BiConsumer<Predicate<?>, TReturn> {
		TReturn getTotal();
	}

	/**
	 * <p>
	 * Определяет, как объединить результаты split1 в единый список.
	 * </p>
	 *
	 * @param <TResult> {@link TResult}
	 * @see PropertyUtil#split1(Collection, Split1Body)
	 */
	public static class ToList<TResult> implements SplitCollector<Collection<TResult>> {
		/**
		 * Grows across accept calls, one chunk's filtered results at a time, in chunk order.
		 */
		private final List<TResult> total = new ArrayList<>();

		public ToList() {
		}

		/**
		 * Drops results that fail the in-memory predicate before appending, so total holds only
		 * results matching every oversize filter.
		 */
		@Override
		public void accept(
			Predicate<?> predicate,
			Collection<TResult> resultList
		) {
			@SuppressWarnings("unchecked")
			Predicate<TResult> predicate1 = (Predicate<TResult>) predicate;
			this.total.addAll(
				resultList
					.stream()
					.filter(predicate1)
					.collect(Collectors.toList())
			);
		}

		@Override
		public List<TResult> getTotal() {
			return Collections.unmodifiableList(this.total);
		}
	}

	/**
	 * <p>
	 * Определяет, как объединить результаты lazySplit1 в единый итератор.
	 * </p>
	 *
	 * @param <TResult> {@link TResult}
	 * @see PropertyUtil#lazySplit1(Collection, LazySplit1Body)
	 */
	public static class ToUnionIterator<TResult> implements SplitCollector {
		/**
		 * Raw SplitCollector implementation: the typed accept does the work and the raw override
		 * only casts and forwards to it.
		 */
		private final UnionIterator<TResult> total = new UnionIterator<>();

		public ToUnionIterator() {
		}

		public void accept(
			Predicate<?> predicate,
			Iterator<TResult> result
		) {
			// Guava's Iterators.filter is lazy, so the predicate runs as the union is consumed and
			// not when the chunk is accepted.
			total.append(Iterators.filter(result, (i -> {
				@SuppressWarnings("unchecked")
				Predicate<Object> predicate1 = (Predicate<Object>) predicate;
				return predicate1.test(i);
			})));
		}

		@Override
		@SuppressWarnings("unchecked")
		public void accept(Object predicate, Object result) {
			// splitN calls this raw BiConsumer method, so a result that is not an Iterator fails
			// here with ClassCastException.
			accept((Predicate<?>) predicate, (Iterator<TResult>) result);
		}

		@Override
		public UnionIterator<TResult> getTotal() {
			return this.total;
		}
	}

	/**
	 * With a null getter, a filter too large for one query is always split into chunks, however
	 * many, and never checked in memory.
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public static <TValue, TResult> List<TResult> split1(
		@Nullable Collection<TValue> filter,
		@NotNull Split1Body<TValue, TResult> body
	) {
		return (List<TResult>) splitN(Unit.with(filter), Unit.with(null),
			(filters) -> body.apply((PropertyValues<TValue>) filters.get(0)), new ToList<>())
			.getTotal();
	}

	/**
	 * With a getter, a filter larger than maxQuerySplitCount times the budget is sent as
	 * PropertyValues.ofNull() and applied to each result through the getter.
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public static <TValue, TResult> List<TResult> split1(
		@Nullable Collection<TValue> filter,
		@NotNull Function<TResult, TValue> getter,
		@NotNull Split1Body<TValue, TResult> body
	) {
		return (List<TResult>) splitN(Unit.with(filter), Unit.with(getter),
			(filters) -> body.apply((PropertyValues<TValue>) filters.get(0)), new ToList<>())
			.getTotal();
	}

	/**
	 * The body is still called for every chunk before this returns; only iteration over the
	 * returned iterators, merged in a UnionIterator, is deferred.
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public static <TValue, TResult> UnionIterator<TResult> lazySplit1(
		@Nullable Collection<TValue> filter,
		@NotNull LazySplit1Body<TValue, TResult> body
	) {
		return (UnionIterator<TResult>) splitN(
			Unit.with(filter),
			Unit.with(null),
			(filters) -> body.apply((PropertyValues<TValue>) filters.get(0)),
			new ToUnionIterator<>()
		).getTotal();
	}

	/**
	 * filter1 has no getter, so it is sent whole or split. Once it is split, a non-empty filter2
	 * is always checked in memory by getter2. If filter1 fits, filter2 may be split instead, or
	 * checked in memory above the split limit.
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public static <TValue1, TValue2, TResult> List<TResult> split2(
		@Nullable Collection<TValue1> filter1,
		@Nullable Collection<TValue2> filter2,
		@NotNull Function<TResult, TValue2> getter2,
		@NotNull Split2Body<TValue1, TValue2, TResult> body
	) {
		return (List<TResult>) splitN(
			Pair.with(filter1, filter2),
			Pair.with(null, getter2),
			(filters) -> body.apply(
				(PropertyValues<TValue1>) filters.get(0),
				(PropertyValues<TValue2>) filters.get(1)
			),
			new ToList<>()
		).getTotal();
	}

	/**
	 * Same routing as split2, with the results merged lazily by ToUnionIterator.
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public static <TValue1, TValue2, TResult> UnionIterator<TResult> lazySplit2(
		@Nullable Collection<TValue1> filter1,
		@Nullable Collection<TValue2> filter2,
		@NotNull Function<TResult, TValue2> getter2,
		@NotNull LazySplit2Body<TValue1, TValue2, TResult> body
	) {
		return (UnionIterator<TResult>) splitN(
			Pair.with(filter1, filter2),
			Pair.with(null, getter2),
			filters -> body.apply(
				(PropertyValues<TValue1>) filters.get(0),
				(PropertyValues<TValue2>) filters.get(1)
			),
			new ToUnionIterator<>()
		).getTotal();
	}
}
