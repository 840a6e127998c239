/*
 * Keeps an indexed view that files each data object into a bucket chosen by a caller-supplied
 * hash-key function, while AbstractIndexedView holds the buckets, the inclusion predicate, id
 * ordering, search ordering and the unique flag. The constructors store only the key function and
 * pass everything else up. The static factories cover the common cached-entity case: a caller key,
 * ids from Entity.FUNCTION_ID, and a date as the search key, each overload filling in one more
 * default before the last one constructs the view. Add, remove and contains all recompute the hash
 * key from the data at call time.
 */
package resto.index;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;

/**
 * An IndexedView helper implementation that groups data into buckets by a hash key.
 * TData is the data class.
 * THashKey is the key that groups data into buckets.
 * TSearchKey is the searchable key.
 * TId is the unique data key to distinguish between elements.
 */

public class DefaultIndexedView<TData, THashKey, TSearchKey extends Comparable<? super TSearchKey>, TId>
        extends AbstractIndexedView<TData, THashKey, TSearchKey, TId> {

    /**
     * Hash Key Function - get the key function of the data object
     */
    @NotNull
    protected final Function<? super TData, ? extends THashKey> hashKeyFunction;

    /**
     * Same as the full constructor with unique set to false.
     */
    public DefaultIndexedView(@NotNull String name, @NotNull Function<? super TData, ? extends THashKey> hashKeyFunction,
                              @NotNull IndexHashingStrategy<? super THashKey> indexHashingStrategy,
                              @NotNull Predicate<? super TData> dataPredicate,
                              @NotNull Function<? super TData, ? extends TId> idFunction,
                              @NotNull Comparator<? super TId> idComparator,
                              @NotNull Function<? super TData, ? extends TSearchKey> searchKeyFunction,
                              @NotNull Comparator<? super TSearchKey> searchComparator) {
        this(name, hashKeyFunction, indexHashingStrategy, dataPredicate, idFunction, idComparator, searchKeyFunction, searchComparator, false);
    }

    /**
     * The super call takes the same values in a different order, with dataPredicate moved after
     * searchComparator, so keep the two lists aligned when adding parameters.
     */
    public DefaultIndexedView(@NotNull String name, @NotNull Function<? super TData, ? extends THashKey> hashKeyFunction,
                              @NotNull IndexHashingStrategy<? super THashKey> indexHashingStrategy,
                              @NotNull Predicate<? super TData> dataPredicate,
                              @NotNull Function<? super TData, ? extends TId> idFunction,
                              @NotNull Comparator<? super TId> idComparator,
                              @NotNull Function<? super TData, ? extends TSearchKey> searchKeyFunction,
                              @NotNull Comparator<? super TSearchKey> searchComparator, boolean unique) {
        super(name, indexHashingStrategy, idFunction, idComparator, searchKeyFunction, searchComparator, dataPredicate, unique);
        // Only the key function stays in this class, because only the bucket-choosing overrides
        // below use it.
        this.hashKeyFunction = hashKeyFunction;
    }

    /**
     * Create an IndexedView, based on a cached entity, that groups them by key and orders them by Date.
     *
     * @param name                                Debug name
     * @param keyProperty                         Function that extracts main key from the data object
     * @param dateProperty                        Function that extracts date value from the data object
     * @param keyIndexHashingStrategy             Hashing strategy to be used for the keys
     * @param <T>                                 Data object
     * @param <TKey>                              keyProperty return Value
     * @return IndexedView
     */
    public static <T extends CachedEntity, TKey> DefaultIndexedView<T, TKey, Date, Guid> createIndexedView(
            @NotNull String name, @NotNull Function<? super T, ? extends TKey> keyProperty,
            @NotNull Function<? super T, Date> dateProperty,
            @NotNull IndexHashingStrategy<? super TKey> keyIndexHashingStrategy) {
        // Delegates with unique set to false.
        return createIndexedView(name, keyProperty, dateProperty, keyIndexHashingStrategy, false);
    }

    /***
     * Create an IndexedView, based on a cached entity, that groups them by key and orders them by Date.
     *
     * @param name                                Debug name
     * @param keyProperty                         Function that extracts main key from the data object
     * @param dateProperty                        Function that extracts date value from the data object
     * @param keyIndexHashingStrategy             Hashing strategy to be used for the keys
     * @param unique                              if the first element should be unique
     * @param <T>                                 Data object
     * @param <TKey>                              keyProperty return Value
     * @return IndexedView
     */
    public static <T extends CachedEntity, TKey> DefaultIndexedView<T, TKey, Date, Guid> createIndexedView(
            @NotNull String name, @NotNull Function<? super T, ? extends TKey> keyProperty,
            @NotNull Function<? super T, Date> dateProperty,
            @NotNull IndexHashingStrategy<? super TKey> keyIndexHashingStrategy, boolean unique) {
        // Dates are compared by their natural order with nullsLast, so an entity whose date is
        // null sorts after every dated one. Note that this overload takes dateProperty before the
        // hashing strategy, while the next one takes the strategy first.
        return createIndexedView(name, keyProperty, keyIndexHashingStrategy, dateProperty, Ordering.natural().nullsLast(), unique);
    }

    /**
     * Create an IndexedView, based on a cached entity, that groups them by key and orders them by Date.
     *
     * @param name                                Debug name
     * @param keyProperty                         Function that extracts main key from the data object
     * @param keyIndexHashingStrategy             Hashing strategy to be used for the keys
     * @param dateProperty                        Function that extracts date value from the data object
     * @param dateComparator                      Date comparator
     * @param unique                              if the first element should be unique
     * @param <T>                                 Data object
     * @param <TKey>                              keyProperty return Value
     * @return IndexedView
     */
    public static <T extends CachedEntity, TKey> DefaultIndexedView<T, TKey, Date, Guid> createIndexedView(
            @NotNull String name, @NotNull Function<? super T, ? extends TKey> keyProperty,
            @NotNull IndexHashingStrategy<? super TKey> keyIndexHashingStrategy,
            @NotNull Function<? super T, Date> dateProperty,
            @NotNull Comparator<Date> dateComparator, boolean unique) {
        // Supplies a predicate that accepts every entity, so nothing is filtered out of the index
        // in this form.
        return createIndexedView(name, keyProperty, keyIndexHashingStrategy, Predicates.<T>alwaysTrue(), dateProperty, dateComparator, unique);
    }

    /**
     * Create an IndexedView, based on a cached entity, that groups them by key and orders them by Date.
     *
     * SPECIAL NOTE: `dataPredicate` limits which entries are taken into the index.
     *
     * @param name                                Debug name
     * @param keyProperty                         Function that extracts main key from the data object
     * @param keyIndexHashingStrategy             Hashing strategy to be used for the keys
     * @param dataPredicate                       Apply custom Data Predicate
     * @param dateProperty                        Function that extracts date value from the data object
     * @param dateComparator                      Date comparator
     * @param unique                              if the first element should be unique
     * @param <T>                                 Data object
     * @param <TKey>                              keyProperty return Value
     * @return IndexedView
     */
    public static <T extends CachedEntity, TKey> DefaultIndexedView<T, TKey, Date, Guid> createIndexedView(
            @NotNull String name, @NotNull Function<? super T, ? extends TKey> keyProperty,
            @NotNull IndexHashingStrategy<? super TKey> keyIndexHashingStrategy,
            @NotNull Predicate<? super T> dataPredicate,
            @NotNull Function<? super T, Date> dateProperty,
            @NotNull Comparator<Date> dateComparator, boolean unique) {
        // Ids come from Entity.FUNCTION_ID and are ordered naturally with nullsFirst, so an entity
        // with a null Guid sorts ahead of the others. Only the key, date and predicate vary
        // between callers.
        return new DefaultIndexedView<>(name, keyProperty, keyIndexHashingStrategy, dataPredicate, Entity.FUNCTION_ID, Ordering.natural().nullsFirst(), dateProperty, dateComparator, unique);
    }


    /**
     * Derives the bucket key from the data and hands both to addEntry. The boolean result from the
     * superclass is returned unchanged.
     */
    @Override
    protected boolean addInternal(TData data) {
        THashKey hashKey = hashKeyFunction.apply(data);
        return super.addEntry(data, hashKey);
    }

    @Override
    protected boolean removeInternal(TData data) {
        // The key is computed from the data as it is now, not as it was when added. If a field
        // feeding hashKeyFunction has changed since then, removeEntry is given a different key.
        // That is why callers remove before such a change and add again afterwards.
        THashKey hashKey = hashKeyFunction.apply(data);
        return super.removeEntry(data, hashKey);
    }

    /**
     * Tests membership in the single bucket for the data's current key instead of scanning all
     * buckets.
     */
    @Override
    public boolean contains(TData data) {
        THashKey hashKey = hashKeyFunction.apply(data);

        //only if it passes the inclusion check do we look for it in the bucket
        return isIncluded(data, hashKey) && getElements(hashKey).getElements().contains(data);
    }
}
