/*
 * The reading side of an index of records by hash key and search key: the records of one or
 * several hash keys, optionally limited to an interval of search keys.
 */
package resto.index;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IndexedDao<TData, THashKey, TSearchKey> {

    @NotNull
    String getName();

    Set<THashKey> getKeySet();

    boolean contains(TData data);

    @NotNull
    Collection<TData> searchRange(THashKey hashKey, @NotNull IntervalCriteria<? extends TSearchKey> searchKeyCriteria);

    @NotNull
    Map<THashKey, Collection<TData>> searchRange(@NotNull Collection<THashKey> hashKeys,
                                                @Nullable IntervalCriteria<? extends TSearchKey> searchKeyCriteria);

    /**
     * Records of all hash keys within the interval of search keys.
     */
    Collection<TData> searchRangeUnion(IntervalCriteria<? extends TSearchKey> searchKeyCriteria);

    @NotNull
    Collection<TData> getAll(THashKey hashKey);

    Collection<TData> getAll(Collection<THashKey> hashKeys);

    /**
     * The only record of the hash key, null when there is none; more than one is an error.
     */
    @Nullable
    TData getUniqueElement(@Nullable THashKey hashKey);
}
