/*
 * Keeps records split into partitions by a hash key, each partition a sorted set searchable by a
 * search key taken from the record. Callers can fetch a whole partition, an interval of search
 * keys within one or several partitions, or a merged union across partitions. addInternal and
 * removeInternal are left to subclasses. addEntry and removeEntry give them a per-key path that
 * filters by the hashing strategy and the data predicate, creates a partition on first add and
 * drops it once it is emptied. The unique flag fixes, for the life of the index, which set type
 * backs every partition. Public add and remove rethrow runtime failures through RestoException
 * with the index name and the entry.
 */
package resto.index;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.utils.Exceptions;
import resto.utils.Factory;
import resto.utils.collect.HashingMap;

public abstract class AbstractIndexedView<TData, THashKey, TSearchKey extends Comparable<? super TSearchKey>, TId> implements IndexedView<TData, THashKey, TSearchKey>  {
    @NotNull
    private final HashingMap<THashKey, KeyedSortedSet<TData, TSearchKey>> elements;
    @NotNull
    protected final Function<? super TData, ? extends TSearchKey> searchKeyFunction;
    @NotNull
    protected final IndexHashingStrategy<? super THashKey> indexHashingStrategy;
    @NotNull
    protected final  Predicate<? super TData> dataPredicate;
    @NotNull
    protected final Comparator<? super TSearchKey> searchComparator;
    @NotNull
    protected final Function<? super TData, ? extends TId> idFunction;
    @NotNull
    protected final Comparator<? super TId> idComparator;
    @NotNull
    protected final Factory<KeyedSortedSet<TData, TSearchKey>> dataSetFactory;
    /**
     * Not final: setName changes the name used by later error messages and by toString.
     */
    @NotNull
    private String name;
    /**
     * Built from the search key and id functions and comparators. It orders the merged sets that
     * newDataSet creates for getAll over several keys and for searchRangeUnion.
     */
    @NotNull
    private final Comparator<TData> dataComparator;

    /**
     * @param name              имя индекса для формирования сообщений об ошибках
     * @param unique            true если для ключа внутри одного хэша нельзя добавить два значения с одинаковым ключом поиска
     * @param indexHashingStrategy  стратегия хэширования индекса (может не включать часть ключей)
     * @param dataPredicate     инкапсулирует условие для хранения лишь части записей из всего множества
     * @param idFunction        функция для получения id записи
     * @param idComparator      компаратор id
     * @param searchKeyFunction функция для извлечения ключа для поиска из записи
     * @param searchComparator  компаратор ключей для поиска
     */
    protected AbstractIndexedView(@NotNull String name,
                                  @NotNull IndexHashingStrategy<? super THashKey> indexHashingStrategy,
                                  @NotNull Function<? super TData, ? extends TId> idFunction,
                                  @NotNull Comparator<? super TId> idComparator,
                                  @NotNull Function<? super TData, ? extends TSearchKey> searchKeyFunction,
                                  @NotNull Comparator<? super TSearchKey> searchComparator,
                                  @NotNull Predicate<? super TData> dataPredicate,
                                  boolean unique) {
        this.name = name;
        this.idFunction = idFunction;
        this.idComparator = idComparator;
        this.indexHashingStrategy = indexHashingStrategy;
        this.dataPredicate = dataPredicate;
        this.searchComparator = searchComparator;
        this.searchKeyFunction = searchKeyFunction;
        // The map receives the same hashing strategy that isIncluded and assertKeyIncluded
        // consult.
        this.elements= new HashingMap<THashKey, KeyedSortedSet<TData, TSearchKey>>(indexHashingStrategy);
        dataComparator = new KeyIdComparator<TData, TSearchKey, TId>(searchKeyFunction, searchComparator, idFunction, idComparator);
        // unique selects UniqueKeyedSortedSet, built from the search key function alone; otherwise
        // TreeKeyedSortedSet, which also gets the id function and both comparators.
        if (unique) {
            dataSetFactory = createUniqueSetFactory(searchKeyFunction);
        } else {
            dataSetFactory = createNonUniqueSetFactory(idFunction, idComparator, searchKeyFunction, searchComparator);
        }
    }

    public static <TData, TSearchKey extends Comparable<? super TSearchKey>, TId> Factory<KeyedSortedSet<TData, TSearchKey>> createNonUniqueSetFactory(
            final Function<? super TData, ? extends TId> idFunction, final Comparator<? super TId> idComparator,
            final Function<? super TData, ? extends TSearchKey> searchKeyFunction, final Comparator<? super TSearchKey> searchComparator) {
        // Each create call yields a new empty set, so partitions never share storage.
        return () -> new TreeKeyedSortedSet<>(idFunction, idComparator, searchKeyFunction, searchComparator);
    }

    public static <TData, TSearchKey extends Comparable<? super TSearchKey>> Factory<KeyedSortedSet<TData, TSearchKey>> createUniqueSetFactory(
            Function<? super TData, ? extends TSearchKey> searchKeyFunction) {
        return () -> new UniqueKeyedSortedSet<>(searchKeyFunction);
    }

    /**
     * Добавляет запись в индекс.
     *
     * @param data запись для добавления
     * @return true если операция реально добавила запись
     */
    @Override
    public boolean add(TData data) {
        // Any RuntimeException from addInternal is rethrown through RestoException.wrap with a
        // message naming the index and the entry.
        try {
            return addInternal(data);
        } catch (RuntimeException e) {
            throw RestoException.wrap(e).format("Error while adding entry to index %s. Entry: %s.", getName(), data);
        }
    }

    protected abstract boolean addInternal(TData data);

    /**
     * Удаляет запись из индекса
     */
    @Override
    public boolean remove(TData entry) {
        try {
            return removeInternal(entry);
        } catch (RuntimeException e) {
            throw RestoException.wrap(e).format("Error while removing entry from index %s. Entry: %s.", getName(), entry);
        }
    }

    protected abstract boolean removeInternal(TData entry);

    /**
     * Creates the partition lazily and registers it under the key before returning, so later adds
     * for the same key reuse it.
     */
    protected KeyedSortedSet<TData, TSearchKey> getOrCreateElements(THashKey hashKey) {
        KeyedSortedSet<TData, TSearchKey> old = getElementsInternal(hashKey);
        if (old == null) {
            old = newDataList();
            elements.put(hashKey, old);
        }
        return old;
    }

    @Override
    public void addAll(Collection<? extends TData> datas) {
        // Adds one record at a time with no rollback; if one add throws, records added before it
        // stay in the index.
        for (TData data : datas) {
            add(data);
        }
    }

    @Override
    public void removeAll(Collection<? extends TData> datas) {
        for (TData data : datas) {
            remove(data);
        }
    }

    /**
     * @return key set for this index.
     */
    @Override
    public Set<THashKey> getKeySet() {
        // A read-only view over the live key set, so it reflects later adds and removes but cannot
        // be changed by the caller.
        return Collections.unmodifiableSet(elements.keySet());
    }

    /**
     * Возвращает элементы для указанного хэша.
     * Может вернуть null!
     */
    @Nullable
    public KeyedSortedSet<TData, TSearchKey> getElements(@Nullable THashKey key) {
        return getElementsInternal(key);
    }

    /**
     * Возвращает элементы для указанного хэша или null
     */
    @Nullable
    protected KeyedSortedSet<TData, TSearchKey> getElementsInternal(@Nullable THashKey key) {
        return elements.get(key);
    }

    /**
     * Ищет в записях с заданным hash все подходящие данному интервалу ключей поиска.
     */
    @Override
    @NotNull
    public final Collection<TData> searchRange(THashKey hashKey, @NotNull IntervalCriteria<? extends TSearchKey> searchKeyCriteria) {
        // An excluded hash key throws RestoException here rather than giving an empty result. An
        // included key with no partition gives an empty sorted set.
        assertKeyIncluded(hashKey);
        KeyedSortedSet<TData, TSearchKey> dataList = getElements(hashKey);
        if (dataList != null) {
            // The double cast through the raw IntervalCriteria type turns the wildcard criteria
            // into IntervalCriteria of TSearchKey for the partition search.
            return dataList.searchRange((IntervalCriteria<TSearchKey>) (IntervalCriteria) searchKeyCriteria);
        } else {
            return Collections.emptySortedSet();
        }
    }

    /**
     * Ищет в записях из диапазона хэшей все ключи поиска подходящие данному интервалу ключей поиска.
     */
    @Override
    @NotNull
    public final Map<THashKey, Collection<TData>> searchRange(@NotNull Collection<THashKey> hashKeys, @Nullable IntervalCriteria<? extends TSearchKey> searchKeyCriteria) {
        // Unlike the single-key variant, keys are not checked against the hashing strategy. Keys
        // without a partition are left out of the map rather than mapped to an empty collection,
        // and null criteria return the whole partition.
        Map<THashKey, Collection<TData>> result = new HashMap<>(hashKeys.size());
        for (THashKey hashKey : hashKeys) {
            KeyedSortedSet<TData, TSearchKey> dataList = getElements(hashKey);
            if(dataList != null) {
                if(searchKeyCriteria != null) {
                    result.put(hashKey, dataList.searchRange((IntervalCriteria<TSearchKey>) (IntervalCriteria) searchKeyCriteria));
                } else {
                    result.put(hashKey, dataList.getElements());
                }
            }
        }
        return result;
    }

    /** Returns collection of all stored data for specific {@code THashKey} */
    @Override
    @NotNull
    public final Collection<TData> getAll(THashKey hashKey) {
        // Same inclusion check as searchRange: an excluded key throws, an included key without
        // records gives an empty set.
        assertKeyIncluded(hashKey);
        KeyedSortedSet<TData, TSearchKey> dataList = getElements(hashKey);
        if (dataList != null) {
            return dataList.getElements();
        } else {
            return Collections.emptySet();
        }
    }

    @Override
    public final Collection<TData> getAll(Collection<THashKey> hashKeys) {
        // Results merge into a set ordered by dataComparator. An excluded key among hashKeys
        // throws through getAll, and records comparing as 0 under dataComparator, such as one
        // record indexed under two keys, appear only once.
        SortedSet<TData> all = newDataSet();
        for (THashKey key : hashKeys) {
            all.addAll(getAll(key));
        }
        return all;
    }

    /**
     * Возвращает объединение множеств для указанных условий по всем хэшам
     */
    @Override
    public final Collection<TData> searchRangeUnion(IntervalCriteria<? extends TSearchKey> searchKeyCriteria) {
        // Keys come from getKeySet, so each has a partition, but each still passes through
        // assertKeyIncluded in searchRange.
        NavigableSet<TData> result = newDataSet();
        for (THashKey hashKey : getKeySet()) {
            Collection<TData> set = searchRange(hashKey, searchKeyCriteria);
            result.addAll(set);
        }
        return result;
    }

    @NotNull
    public NavigableSet<TData> newDataSet() {
        return TreeKeyedSortedSet.newSortedSet(getDataComparator());
    }

    @NotNull
    public Comparator<TData> getDataComparator() {
        return dataComparator;
    }

    /**
     * For example, a partition of size 2 throws an illegal state naming the key, the index and 2.
     * With size 1 it returns that record, and without a partition it returns null.
     */
    @Override
    @Nullable
    public TData getUniqueElement(@Nullable THashKey tHashKey) {
        KeyedSortedSet<TData, TSearchKey> data = getElements(tHashKey);
        if(data != null) {
            int size = data.size();
            if(size > 1) {
                throw Exceptions.illegalState("One element expected for key %s in index %s but %s values found.", tHashKey, getName(), size);
            }
            return data.first();
        } else {
            return null;
        }
    }

    /**
     * Создаёт новое множество для хранения данных с одним ключом
     */
    @NotNull
    protected KeyedSortedSet<TData, TSearchKey> newDataList() {
        // Uses the factory fixed in the constructor, so every partition has the same uniqueness
        // behaviour.
        return dataSetFactory.create();
    }

    @NotNull
    public IndexHashingStrategy<? super THashKey> getIndexingStrategy() {
        return indexHashingStrategy;
    }

    /**
     * Проверяет, что индекс включает в себя данный ключ
     * @param hashKey проверяемый ключ
     * @throws RestoException в случае, если ключ не включен
     */
    private void assertKeyIncluded(THashKey hashKey) {
        // Only the hashing strategy is checked here; the data predicate plays no part.
        if (!indexHashingStrategy.isIncluded(hashKey)) {
            throw RestoException.format("Index %s does not contain %s values", getName(), hashKey);
        }
    }

    /**
     * Имя индекса используется исключительно для отладки и формирования сообщений об ошибках
     */
    @Override
    @NotNull
    public String getName() {
        return name;
    }

    public void setName(@NotNull String name) {
        this.name = name;
    }

    /**
     * Добавляет запись, предполагая что она подходит данному хэшу.
     */
    protected boolean addEntry(TData data, THashKey hashKey) {
        // A record or key filtered out counts as handled and returns true. False comes only from
        // the partition's own add, for example when a unique partition refuses it.
        if (!isIncluded(data, hashKey)) {
            return true;
        }
        KeyedSortedSet<TData, TSearchKey> dataList = getOrCreateElements(hashKey);
        try {
            return dataList.add(data);
        } catch (RuntimeException e) {
            throw RestoException.wrap(e).format("Failed to add entry to index %s. Entry: %s, hash key: %s.", getName(), data, hashKey);
        }
    }

    /**
     * Удаляет запись, предполагая что она подходит данному хэшу.
     */
    protected boolean removeEntry(TData data, THashKey hashKey) {
        if (!isIncluded(data, hashKey)) {
            return true;
        }
        // Returns true for filtered records, and false when there is no partition or the record is
        // absent from it. An emptied partition is removed from elements, keeping the key set
        // limited to keys with records.
        final KeyedSortedSet<TData, TSearchKey> dataList = getElementsInternal(hashKey);
        final boolean removed = dataList != null && dataList.remove(data);
        if(removed && dataList.isEmpty()) {
            elements.remove(hashKey);
        }
        return removed;
    }

    /**
     * Проверяет, что запись включена в хэш индекса и множество записей для добавления
     * @param data значение для добавления в индекс
     * @param hashKey хэш для добавления
     */
    protected boolean isIncluded(TData data, THashKey hashKey) {
        // The strategy is checked first, so the predicate is not evaluated for excluded keys.
        return indexHashingStrategy.isIncluded(hashKey) && dataPredicate.apply(data);
    }

    @Override
    public String toString() {
        // keys is the number of partitions currently held, which after removeEntry means keys with
        // at least one record.
        return String.format("%s{'%s', keys: %d}", getClass().getSimpleName(), name, elements.size());
    }

}
