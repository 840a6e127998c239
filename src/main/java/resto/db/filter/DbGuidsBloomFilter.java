/*
 * Builds Bloom filters of entity ids, one per allowed loader class, plus one of order ids taken
 * from OrderPaymentEvent, so callers can cheaply ask whether an id may already be in the database.
 * init reads two feature flags and does nothing when both are off. For a new database it creates
 * empty filters; otherwise it loads ids inside one read-only Hibernate session, drops those the
 * entity manager already holds, and fills filters sized to the loaded count. put then feeds new
 * entities into the matching filter and removes their ids from the false positive lists filled by
 * addFalsePositiveGuids. The two lookup methods read these maps, and clean empties everything.
 */
package resto.db.filter;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.RestoProperties;
import resto.back.documents.DocumentType;
import resto.back.documents.stub.StubDocument;
import resto.back.sales.OrderPaymentEvent;
import resto.back.store.AssemblyChart;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.RestoCoreProperties;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.AbstractMemoryEntityManager;
import resto.db.CachedEntity;
import resto.db.DBUtil;
import resto.db.Guid;
import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.loaders.AllEntityLoaders;
import resto.db.loaders.CachedEntityLoader;
import resto.db.metadata.ClassResolver;
import resto.edi.documents.EdiOrderDocument;
import resto.replication.ReplicationMetadataRepository;
import resto.replication.ReplicationMode;
import resto.rpc.NotTransacted;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Loads ids of entities stored in the database before the open period into bloom filters (one per entity class and
 * one for orders), to later check whether an entity might be in the database.
 * Ids known to be false positives are kept separately per class and are excluded from the check; an id is removed
 * from that list when the entity is put into the filter.
 */
public class DbGuidsBloomFilter implements DbGuidsFilter
{
    public static final RestoLogger LOG = RestoLogger.getLogger(DbGuidsBloomFilter.class);

    /**
     * Map from simple name of the loader's data class to the bloom filter of ids for this class.
     */
    @NotNull
    private final Map<String, CompositeBloomFilter<Guid>> guidBloomFilter = new LinkedHashMap<>();

    /**
     * Map from simple name of the entity class to the false positive entity ids for this class.
     */
    @NotNull
    private final Map<String, List<Guid>> falsePositiveGuidMap = new LinkedHashMap<>();

    /**
     * Null until init enables the orders check, and again after clean; put skips it while null,
     * but dbMightContainOrder throws.
     */
    @NotNull
    private final AtomicReference<CompositeBloomFilter<Guid>> ordersBloomFilter = new AtomicReference<>();

    @NotTransacted
    @Override
    public void init(@NotNull AbstractMemoryEntityManager em, boolean isNewDb)
    {
        // put reads the same two flags again, from RestoCoreProperties.
        RestoProperties properties = RestoServiceLocator.get(RestoProperties.class);
        if (!properties.isDbValidationGroupSourceOrderInQueueEnabled() &&
                !properties.isReplicationEntitiesIdsCheckInDbEnabled())
        {
            return;
        }

        // Both values apply to every filter built here, orders and entity classes alike.
        double fpp = properties.getReplicationEntitiesIdsCheckFalsePositiveProbability();
        int minRequiredSize = properties.getReplicationEntitiesIdsBloomFilterMinimumSize();

        var allowedClasses = getAllowedClasses();

        // Stays empty when the id check is disabled, so in that case only the orders filter is
        // built.
        List<CachedEntityLoader<? extends CachedEntity>> loaders = new ArrayList<>();
        if (properties.isReplicationEntitiesIdsCheckInDbEnabled())
        {
            // Sorting by simple name keeps the numbered log lines, and the LinkedHashMap's
            // iteration order, in name order.
            AllEntityLoaders.getOnlyCachedEntityLoaders().stream()
                    .filter(loader -> {
                        if (loader.isFullyCacheable())
                            return false;
                        return allowedClasses.contains(loader.getDataClass());
                    })
                    .sorted(Comparator.comparing(loader -> loader.getDataClass().getSimpleName()))
                    .forEach(loaders::add);
        }

        // Used only as the denominator of the "(n/total)" log counter. With 5 loaders and orders
        // enabled it is 6, and the orders filter logs as 001/006.
        int totalCount = (properties.isReplicationEntitiesIdsCheckInDbEnabled() ? loaders.size() : 0) +
                (properties.isDbValidationGroupSourceOrderInQueueEnabled() ? 1 : 0);

        if (isNewDb)
        {
            int created = 0;

            if (properties.isDbValidationGroupSourceOrderInQueueEnabled())
            {
                // The orders filter is built first, so it always takes counter number 1.
                ordersBloomFilter.set(createEmptyBloomFilter(minRequiredSize, fpp, ++created, totalCount, "Orders"));
            }

            for (CachedEntityLoader<? extends CachedEntity> loader : loaders)
            {
                String loadedClassName = loader.getDataClass().getSimpleName();

                guidBloomFilter.put(loadedClassName, createEmptyBloomFilter(minRequiredSize, fpp, ++created,
                        totalCount, loadedClassName));
            }
        }
        else
        {
            // Order ids already held in memory; they are removed from the loaded order ids below.
            Set<Guid> emOrderIds = new HashSet<>();

            if (properties.isDbValidationGroupSourceOrderInQueueEnabled())
            {
                em.getAll(OrderPaymentEvent.class).stream().map(OrderPaymentEvent::getOrderId).forEach(emOrderIds::add);
            }

            // Runs from the start of the period's first day to the start of today, and is the
            // reference that the growth calculator in createBloomFilter compares saturation times
            // against.
            Duration periodDuration = Duration.between(DateUtils.toLocalDate(em.getPeriodStartDate()).atStartOfDay(),
                    LocalDate.now().atStartOfDay());

            // All loading shares one read-only session; the JDBC connection taken here is used by
            // the orders query.
            HibernateSession.execReadonly(() -> {
                LOG.info("Loading ids of entities before period start...");
                long totalStart = System.nanoTime();
                var connection = HibernateSession.getJDBCConnection();

                int loaded = 0;

                if (properties.isDbValidationGroupSourceOrderInQueueEnabled())
                {
                    ordersBloomFilter.set(createBloomFilter(
                            guids -> {
                                // Reads the order column of every OrderPaymentEvent row, with no
                                // date restriction.
                                new QueryBuilder("SELECT \"order\" FROM OrderPaymentEvent;")
                                        .executeQuery(connection, resultSet -> {
                                            while (resultSet.next())
                                                guids.add(DBUtil.getGuid(resultSet, 1, connection));
                                        });
                            },
                            ids -> {
                                // Dropping ids the entity manager holds means they are not
                                // inserted, though they still count toward the filter's size.
                                ids.removeIf(emOrderIds::contains);
                            },
                            periodDuration,
                            minRequiredSize,
                            fpp,
                            ++loaded,
                            totalCount,
                            "Orders"));
                }

                for (CachedEntityLoader<? extends CachedEntity> loader : loaders)
                {
                    String loadedClassName = loader.getDataClass().getSimpleName();

                    guidBloomFilter.put(loadedClassName, createBloomFilter(
                            guids -> {
                                // Each loader decides which of its ids are returned for the
                                // filter.
                                guids.addAll(loader.loadIdsForDbGuidsFilter(HibernateSession.get()));
                            },
                            ids -> {
                                // Ids that the entity manager already contains are left out of the
                                // filter.
                                ids.removeIf(em::contains);
                            },
                            periodDuration,
                            minRequiredSize,
                            fpp,
                            ++loaded,
                            totalCount,
                            loadedClassName));
                }

                LOG.info.format("Successfully loaded ids of entities before period start in %s",
                        DurationFormatUtils.formatDurationHMS((System.nanoTime() - totalStart) / DateUtils.NANOS_PER_MILLI));
            });
        }
    }

    /** @return set of classes whose loaders get a bloom filter of ids */
    private static Set<Class<? extends CachedEntity>> getAllowedClasses()
    {
        // Unions several sources; the HashSet collapses classes that appear in more than one.
        Set<Class<? extends CachedEntity>> classes = new HashSet<>();

        ClassResolver classResolver = RestoServiceLocator.get(ClassResolver.class);

        // Chain editions use the outgoing replication metadata, and all others the incoming
        // metadata.
        var replicationMode = EditionManager.getInstance().current().isChain()
                ? ReplicationMode.OUTGOING
                : ReplicationMode.INCOMING;

        // asSubclass throws ClassCastException if a resolved class is not a CachedEntity; the same
        // holds for the forced class names below.
        RestoServiceLocator.get(ReplicationMetadataRepository.class)
                .getMetadata(replicationMode)
                .getClasses().stream()
                .<Class<? extends CachedEntity>>map(cd -> classResolver.forName(cd.getReplicatedClassName()).asSubclass(CachedEntity.class))
                .forEach(classes::add);

        var forceLoadClassNames = RestoServiceLocator.get(RestoProperties.class)
                .getReplicationForceLoadClasses();
        forceLoadClassNames.stream()
                .<Class<? extends CachedEntity>>map(className -> classResolver.forName(className).asSubclass(CachedEntity.class))
                .forEach(classes::add);

        // Every document type's class is allowed except stub documents.
        Arrays.stream(DocumentType.values())
                .map(DocumentType::getDocumentClass)
                .filter(docClass -> !StubDocument.class.isAssignableFrom(docClass))
                .forEach(classes::add);

        classes.add(TreeMenuChangeDocument.class);
        classes.add(EdiOrderDocument.class);
        classes.add(AssemblyChart.class);

        return classes;
    }

    @NotNull
    private CompositeBloomFilter<Guid> createBloomFilter(@NotNull Consumer<List<Guid>> guidsSelector,
            @Nullable Consumer<List<Guid>> guidsFilter, @NotNull Duration periodDuration, int minRequiredSize,
            double falsePositiveProbability, int loadedClasses, int needToLoad, @NotNull String loadedClassName)
    {
        // Steps are select, optional filtering, sizing, then insertion, each timed separately for
        // the summary log.
        List<Guid> guids = new ArrayList<>();

        var selectingTime = runWithTimeMillis(() -> guidsSelector.accept(guids));
        var guidsLoaded = guids.size();

        var filteringTime = guidsFilter == null ? 0 : runWithTimeMillis(() -> guidsFilter.accept(guids));

        // Sized from the count before filtering, with a floor of minRequiredSize. With 50000
        // loaded, 2000 filtered out and a minimum of 10000, the size is 50000 and 48000 ids are
        // inserted.
        var actualSize = Integer.max(guidsLoaded, minRequiredSize);

        var bloomFilter = new CompositeBloomFilter<>(GuidFunnel.INSTANCE, falsePositiveProbability, actualSize,
                (prevFilterSaturationTime, prevFilterSize) -> {
                    // if the percentage is less than 50% we increase the size by a factor of 2.
                    // if the percentage is less than 80% we increase the size by a factor of 1.5.
                    // in all other cases we increase the size by a factor of 1.2.

                    var saturationTimePercentage = (prevFilterSaturationTime.toSeconds() * 100.0) /
                            periodDuration.toSeconds();
                    LOG.info.format("The saturation time of the previous filter for '%s' is %s which is %.02f%% of " +
                                    "the duration of the open period", loadedClassName,
                            DateUtils.formatDuration(prevFilterSaturationTime), saturationTimePercentage);

                    // With a 30-day period and a filter that filled in 10 days, the share is
                    // 33.3%, so a size of 100000 becomes 200000. If the period started today, the
                    // divisor is zero and the share is infinite or NaN; both fail the < tests, so
                    // growth falls to 6/5.
                    if (saturationTimePercentage < 50.0)
                        return prevFilterSize * 2;

                    if (saturationTimePercentage < 80.0)
                        return prevFilterSize * 3 / 2;

                    // Integer arithmetic: 100000 * 6 / 5 = 120000. prevFilterSize * 6 exceeds int
                    // range above 357913941, and a non-positive result makes CompositeBloomFilter
                    // throw.
                    return prevFilterSize * 6 / 5;
                });

        // Never rotates during the initial load, because guids.size() <= guidsLoaded <= actualSize
        // and rotation needs one put beyond the size.
        var insertionTime = runWithTimeMillis(() -> guids.forEach(bloomFilter::put));

        // The "filtered out" figure is the number of ids the guidsFilter removed.
        LOG.info.format("(%03d/%03d) %-30s: loaded: %-9d, filtered out: %-8d, time: select: %s, filtering: %s, " +
                        "insertion: %s", loadedClasses, needToLoad, loadedClassName, guidsLoaded,
                guidsLoaded - guids.size(), DurationFormatUtils.formatDurationHMS(selectingTime),
                DurationFormatUtils.formatDurationHMS(filteringTime),
                DurationFormatUtils.formatDurationHMS(insertionTime));

        return bloomFilter;
    }

    @NotNull
    private CompositeBloomFilter<Guid> createEmptyBloomFilter(int minRequiredSize, double falsePositiveProbability,
            int currentCount, int totalCount, @NotNull String loadedClassName)
    {
        // With no loaded data or period to compare against, growth depends on absolute days to
        // saturation. A 10000 filter filled in 2 days becomes 100000; in 10 days, 12000; in 20
        // days, it stays 10000.
        var bloomFilter = new CompositeBloomFilter<>(GuidFunnel.INSTANCE, falsePositiveProbability, minRequiredSize,
                (prevFilterSaturationTime, prevFilterSize) -> {
                    // if the saturation took less than 4 days we increase the size by a factor of 10.
                    // if the saturation took less than 8 days we increase the size by a factor of 5.
                    // if the saturation took less than 16 days we increase the size by a factor of 1.2.
                    // in all other cases the new filter has the same size.

                    long saturationTimeInDays = prevFilterSaturationTime.toDays();
                    LOG.info.format("The saturation time of the previous filter for '%s' is %s", loadedClassName,
                            DateUtils.formatDuration(prevFilterSaturationTime));

                    if (saturationTimeInDays < 4)
                        return prevFilterSize * 10;

                    if (saturationTimeInDays < 8)
                        return prevFilterSize * 5;

                    if (saturationTimeInDays < 16)
                        return prevFilterSize * 6 / 5;

                    return prevFilterSize;
                }
        );

        LOG.info.format("(%03d/%03d) %-30s: empty filter with initial size: %d", currentCount, totalCount,
                loadedClassName, minRequiredSize);

        return bloomFilter;
    }

    private long runWithTimeMillis(@NotNull Runnable worker)
    {
        long start = System.nanoTime();

        worker.run();

        // Elapsed nanoseconds are truncated to whole milliseconds by integer division.
        return (System.nanoTime() - start) / DateUtils.NANOS_PER_MILLI;
    }

    @Override
    public boolean dbMightContainInClosedPeriod(@NotNull CachedEntityLoader<? extends CachedEntity> loader,
            @NotNull Guid id)
    {
        // Non-cacheable loaders always answer false, without touching any filter.
        if (!loader.isCacheable())
            return false;

        String className = loader.getDataClass().getSimpleName();
        CompositeBloomFilter<Guid> bloomFilter = guidBloomFilter.get(className);
        // Throws for a cacheable class with no filter, which is the case when the id check was
        // disabled at init, the class was not allowed, or clean has run.
        if (bloomFilter == null)
            throw RestoException.format("Bloom filter is not initialized for '%s'", className);

        // A negative from the filter is definite. A positive is overridden to false when the id
        // was recorded as a known false positive, found by a linear scan of the list.
        if (bloomFilter.mightContain(id))
        {
            var falsePositiveGuids = falsePositiveGuidMap.get(className);
            return falsePositiveGuids == null ||
                    !falsePositiveGuids.contains(id);
        }

        return false;
    }

    @Override
    public boolean dbMightContainOrder(@NotNull Guid orderId)
    {
        CompositeBloomFilter<Guid> bloomFilter = ordersBloomFilter.get();
        if (bloomFilter == null)
        {
            throw RestoException.format("Bloom filter is not initialized for 'Orders'");
        }

        return bloomFilter.mightContain(orderId);
    }

    /**
     * Groups ids under the simple name of the loader's data class, the same key the filters use.
     * Because the value is a list, adding an id twice stores it twice.
     */
    public void addFalsePositiveGuids(@NotNull Collection<CachedEntity> entities)
    {
        for (CachedEntity entity : entities)
        {
            Class<? extends CachedEntity> cls =
                    AllEntityLoaders.getEntityLoader(entity.getClass()).getDataClass();

            falsePositiveGuidMap.computeIfAbsent(cls.getSimpleName(), k -> new ArrayList<>())
                    .add(entity.getId());
        }
    }

    /**
     * Adds to the orders filter and the loader's class filter when the matching flag is on and the
     * filter exists; otherwise the entity is silently skipped.
     */
    public void put(@NotNull CachedEntity entity, @NotNull CachedEntityLoader<? extends CachedEntity> loader)
    {
        RestoCoreProperties properties = RestoServiceLocator.get(RestoCoreProperties.class);
        if (!properties.isDbValidationGroupSourceOrderInQueueEnabled() &&
                !properties.isReplicationEntitiesIdsCheckInDbEnabled())
        {
            return;
        }

        if (properties.isDbValidationGroupSourceOrderInQueueEnabled() &&
                entity instanceof OrderPaymentEvent orderPaymentEvent)
        {
            CompositeBloomFilter<Guid> bloomFilter = ordersBloomFilter.get();
            if (bloomFilter != null)
                bloomFilter.put(orderPaymentEvent.getOrderId());
        }

        Class<? extends CachedEntity> cls = loader.getDataClass();

        if (properties.isReplicationEntitiesIdsCheckInDbEnabled())
        {
            String loadedClassName = cls.getSimpleName();
            CompositeBloomFilter<Guid> bloomFilter = guidBloomFilter.get(loadedClassName);
            if (bloomFilter != null)
            {
                // The id given to the filter comes from the loader and may differ from
                // entity.getId(); a null result is not inserted.
                @SuppressWarnings("unchecked")
                Guid id = ((CachedEntityLoader<CachedEntity>) loader).getGuidForDbGuidsFilter(entity);
                if (id != null)
                    bloomFilter.put(id);
            }
        }

        // Runs whenever either flag is on. List.remove drops only the first occurrence, so an id
        // added twice as a false positive stays listed once.
        var falsePositiveGuids = falsePositiveGuidMap.get(cls.getSimpleName());
        if (falsePositiveGuids != null)
            falsePositiveGuids.remove(entity.getId());
    }

    /**
     * Afterwards, both lookup methods throw until init runs again.
     */
    public void clean()
    {
        guidBloomFilter.clear();
        falsePositiveGuidMap.clear();
        ordersBloomFilter.set(null);
    }
}
