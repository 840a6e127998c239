/*
 * Keeps a growing chain of Guava Bloom filters over T, so that no single filter takes more
 * insertions than the size it was created for. Each put first checks the current filter. Once its
 * insert count has reached its size, the filter is moved to the saturated list and replaced. The
 * replacement's size comes from the supplied calculator, based on how long the old filter took to
 * fill. Lookups ask every saturated filter and then the current one, so a hit in any of them
 * counts as a possible match.
 */
package resto.db.filter;

import com.google.common.base.Preconditions;
import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnel;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Wrapper for guava Bloom filter.
 * This class is designed so that a new BloomFilter is created when the old one reaches saturation. To do this we
 * perform lazy checks every time we call {@link #put} method.
 * The {@link #mightContain} method does not perform such checks, it looks through the saturated filters and
 * the current one.
 */
public class CompositeBloomFilter<T>
{
    public static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Strategy for sizing the next filter. It must return a positive number, or
     * ensureNonSaturatedCurrentFilter throws after the old filter has already been moved to the
     * saturated list.
     */
    @FunctionalInterface
    public interface IncreaseSizeCalculator
    {
        /**
         * @param prevFilterSaturationTime a duration, which was necessary for the previous filter to reach saturation,
         * i.e. from its creation to the time the new filter was created.
         * @param prevFilterSize size of previous filter.
         * @return Expected size of new filter
         */
        int getSizeForNewFilter(@NotNull Duration prevFilterSaturationTime, int prevFilterSize);
    }

    private final Funnel<T> funnel;
    private final double falsePositiveProbability;
    private final IncreaseSizeCalculator increaseSizeCalculator;

    /**
     * Full filters are kept for the life of the object and are never cleared, so each rotation
     * adds one more filter for mightContain to scan.
     */
    private final List<BloomFilter<T>> saturatedFilters = new ArrayList<>();
    private BloomFilter<T> currentFilter;
    private LocalDateTime currentFilterCreationTime;
    private int currentFilterSize;
    /**
     * Counts puts into currentFilter, duplicates included, because put never checks whether the
     * object is already present; it is reset to 0 on each rotation.
     */
    private int currentCount = 0;

    /**
     * Creates a bloom filter with the expected number of insertions and expected false positive probability.
     *
     * @param funnel the funnel of T's that the constructed BloomFilter will use
     * @param falsePositiveProbability the desired false positive probability
     * @param initialSize expected size (number of insertions) for new filter
     */
    public CompositeBloomFilter(@NotNull Funnel<T> funnel, double falsePositiveProbability, int initialSize,
            @NotNull IncreaseSizeCalculator increaseSizeCalculator)
    {
        // Only the size is checked here; falsePositiveProbability is passed on to
        // BloomFilter.create, which validates it itself.
        Preconditions.checkArgument(initialSize > 0, "Expected initial size (%d) must be > 0", initialSize);
        this.funnel = funnel;
        this.falsePositiveProbability = falsePositiveProbability;
        this.increaseSizeCalculator = increaseSizeCalculator;

        currentFilter = BloomFilter.create(funnel, initialSize, falsePositiveProbability);
        currentFilterCreationTime = LocalDateTime.now();
        currentFilterSize = initialSize;
    }

    /**
     * Post object to the Bloom filter
     *
     * @param object new object
     */
    public void put(@NotNull T object)
    {
        // Rotation happens before the insert, so a filter takes exactly its size. With size 3,
        // puts 1 to 3 go into the first filter, and the 4th put rotates and lands in the new
        // filter.
        ensureNonSaturatedCurrentFilter();

        currentFilter.put(object);
        currentCount++;
    }

    /**
     * Checks if the Bloom filter might contain an object.
     * If this returns false then this object was definitely not added. If this returns true then this object
     * might have been added to one of the filters.
     *
     * @param object object to check for the bloom filter
     *
     * @return true if such the object can be in the bloom filter
     */
    public boolean mightContain(@NotNull T object)
    {
        for (var bloomFilter : saturatedFilters)
        {
            if (bloomFilter.mightContain(object))
                return true;
        }

        return currentFilter != null && currentFilter.mightContain(object);
    }

    private void ensureNonSaturatedCurrentFilter()
    {
        // Guards the invariant currentCount <= currentFilterSize, which put keeps by rotating at
        // equality before each increment.
        if (currentCount > currentFilterSize)
        {
            throw RestoException.format("Bloom filter is over-saturated, currentCount > expectedInsertions: %d > %d",
                    currentCount, currentFilterSize);
        }

        if (currentCount == currentFilterSize)
        {
            saturatedFilters.add(currentFilter);

            // Measured on the wall clock from this filter's creation to now; the calculator
            // receives this duration.
            var currentFilterSaturationTime = Duration.between(currentFilterCreationTime, LocalDateTime.now());
            LOG.warn.format("The previous filter is saturated, size: %d, saturation time: %s. ", currentFilterSize,
                    DateUtils.formatDuration(currentFilterSaturationTime));

            int increaseSize = increaseSizeCalculator.getSizeForNewFilter(currentFilterSaturationTime, currentFilterSize);
            if (increaseSize <= 0)
                throw RestoException.format("Expected increase size (%d) must be > 0", increaseSize);

            LOG.warn.format("Create a new filter, size: %d", increaseSize);

            // The new filter uses the same funnel and false positive probability; only its
            // expected insertion count changes.
            currentFilter = BloomFilter.create(funnel, increaseSize, falsePositiveProbability);
            currentFilterCreationTime = LocalDateTime.now();
            currentFilterSize = increaseSize;
            currentCount = 0;
        }
    }
}
