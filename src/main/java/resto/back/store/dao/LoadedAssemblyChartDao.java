/*
 * Holds assembly charts in memory and answers date-bounded queries over them: which charts contain
 * a given product, which charts of each product match an end-date range, and which output comment
 * is in effect for products on a day. The constructor registers two indexed views with the entity
 * manager, and the query methods read from those views. Four memo caches, keyed by day or by
 * department plus day, store maps that callers compute through a supplier. Listeners registered on
 * the same entity manager empty each cache in full on any event for the entity types it depends
 * on.
 */
package resto.back.store.dao;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.util.StringUtils;

import resto.back.store.AbstractProductChart;
import resto.back.store.AbstractProductChartItem;
import resto.back.store.AllergenGroup;
import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartTable;
import resto.back.store.Product;
import resto.back.store.ProductTreeEntity;
import resto.back.store.ProductTreeWarning;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.timetable.LoadedTimeTableItemDao;
import resto.back.timetable.TimeTableItem;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoContexts;
import resto.core.ServiceContext;
import resto.db.AbstractMemoryEntityManager;
import resto.db.AbstractObjectEventListener;
import resto.db.CachedEntity;
import resto.db.Entity;
import resto.db.Guid;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.index.IntervalCriteria;
import resto.index.MultiIndexedView;

@ServiceContext(RestoContexts.AEM)
public class LoadedAssemblyChartDao extends LoadedTimeTableItemDao<Product, AssemblyChart> implements AssemblyChartDao {

    /**
     * Returns a lazy Guava view, so each item is cast to AbstractProductChartItem and its product
     * read only when the index walks the list; an item of another type would fail that cast.
     */
    private static final Function<AssemblyChart, Collection<? extends Product>> FUNCTION_PRODUCTS = chart -> Lists.transform(chart.getItems(), item -> ((AbstractProductChartItem) item).getProduct());

    /**
     * Reverse index from a product to every chart that lists it among its items, with product keys
     * matched by identity and no chart filtered out.
     */
    private final MultiIndexedView<AssemblyChart, Product, Date, Guid> reverseUsageIndex = new MultiIndexedView<>("AssemblyChart_itemsProducts", FUNCTION_PRODUCTS, IndexHashingStrategy.IDENTITY, Predicates.alwaysTrue(),
            Entity.FUNCTION_ID, Ordering.natural(), TimeTableItem.FUNCTION_DATE_FROM, Ordering.<Date>natural());

    /**
     * Indexes each chart under its own key product by its end date, with keys matched by equality,
     * so searchRange can select one product's charts by end date.
     */
    private final DefaultIndexedView<AssemblyChart, Product, Date, Guid> indexDateTo = DefaultIndexedView.createIndexedView(
            String.format("%s_dateTo", AssemblyChart.class.getSimpleName()),
            i -> ((AbstractProductChart) i).getKey(),
            TimeTableItem.FUNCTION_DATE_TO,
            IndexHashingStrategy.EQUALITY);

    /**
     * Department may be null in the key, so an all-departments entry sits beside per-department
     * entries for the same day.
     */
    private final Map<DepartmentDayCacheKey, Map<Product, Set<AllergenGroup>>> allergensCache = new HashMap<>();
    private final Map<LocalDate, Map<ProductTreeEntity, ProductTreeWarning>> productsWarningsCache = new HashMap<>();
    private final Map<LocalDate, Map<Product, List<Product>>> productUsagesCache = new HashMap<>();
    private final Map<DepartmentDayCacheKey, Map<Product, ProductWriteoffStrategy>> writeOffStrategyCache = new HashMap<>();

    public LoadedAssemblyChartDao(AbstractMemoryEntityManager entityManager) {
        super(AssemblyChart.class, entityManager);
        // Both views are added for AssemblyChart; the lookup methods below use only these views
        // and never scan charts directly.
        entityManager.addIndexedView(AssemblyChart.class, reverseUsageIndex);
        entityManager.addIndexedView(AssemblyChart.class, indexDateTo);

        // Слушатели для сброса кэшей при изменении техкарт, продуктов или групп аллергенов
        AllergensCacheClearListener allergensCacheClear = new AllergensCacheClearListener();
        // One listener instance serves all three entity types, so a change to any of them drops
        // every allergen entry.
        entityManager.addListener(AllergenGroup.class, allergensCacheClear);
        entityManager.addListener(AssemblyChart.class, allergensCacheClear);
        entityManager.addListener(Product.class, allergensCacheClear);

        WarningsCacheClearListener warningsCacheClear = new WarningsCacheClearListener();
        // Warnings depend on charts and products but not on allergen groups, so they get only
        // these two registrations.
        entityManager.addListener(AssemblyChart.class, warningsCacheClear);
        entityManager.addListener(Product.class, warningsCacheClear);

        ProductUsagesCacheClearListener productUsagesCacheClear = new ProductUsagesCacheClearListener();
        // Product usages and write-off strategies are cleared only by chart events; product edits
        // alone leave those caches filled.
        entityManager.addListener(AssemblyChart.class, productUsagesCacheClear);

        WriteOffStrategyCacheClearListener writeOffStrategyCacheClear = new WriteOffStrategyCacheClearListener();
        entityManager.addListener(AssemblyChart.class, writeOffStrategyCacheClear);
    }

    @NotNull
    public Map<Product, Collection<AssemblyChart>> getAllByDateTo(@NotNull IntervalCriteria<Date> criteria) {
        Map<Product, Collection<AssemblyChart>> result = new HashMap<>();
        for (Product key : getAllKeys()) {
            if (key != null) {
                Collection<AssemblyChart> items = indexDateTo.searchRange(key, criteria);
                if (!items.isEmpty()) {
                    result.put(key, items);
                }
            }
        }
        return result;
    }

    @Override
    public Collection<AssemblyChart> searchByContainedProduct(IntervalCriteria<Date> dateCriteria, Product product) {
        ArrayList<AssemblyChart> result = new ArrayList<>();
        Collection<AssemblyChart> usageList = reverseUsageIndex.getAll(product);
        for (AssemblyChart chart : usageList) {
            if (IntervalCriteria.intersects(chart.getDateCriteria(), dateCriteria)) {
                result.add(chart);
            }
        }
        return result;
    }

    @Override
    public Map<Product, String> getProductOutputComments(@NotNull Date date, @Nullable Collection<Product> products) {
        // A null collection means all not-deleted products, read as a copy from the entity
        // manager.
        if (products == null) {
            products = entityManager.getAllNotDeletedCopy(Product.class);
        }
        Map<Product, String> result = Maps.newHashMap();
        AssemblyChartTable chartTable = AssemblyChartTable.getInstance();
        for (Product product : products) {
            AssemblyChart chart = chartTable.getByDate(product, date);
            String outputComment = chart != null ? chart.getOutputComment() : null;
            // hasText rejects null, empty and whitespace-only text: with A commented "x", B
            // commented "  " and C having no chart on that date, only A is in the result.
            if (StringUtils.hasText(outputComment)) {
                result.put(product, outputComment);
            }
        }
        return result;
    }

    @NotNull
    public Map<Product, Set<AllergenGroup>> getCachedAllergenGroups(
            @Nullable DepartmentEntity department,
            @Nullable Collection<Product> products,
            @NotNull LocalDate day,
            @NotNull Supplier<Map<Product, Set<AllergenGroup>>> supplier
    ) {
        DepartmentDayCacheKey key = new DepartmentDayCacheKey(department, day);
        Map<Product, Set<AllergenGroup>> cached = allergensCache.get(key);
        if (cached == null && products == null) {
            Map<Product, Set<AllergenGroup>> result = supplier.get();
            allergensCache.put(key, result);
            return result;
        } else if (cached != null && products == null) {
            return cached;
        } else if (cached != null) {
            // Requested products missing from the cached map are simply absent: cached {A, B},
            // requested {B, C} gives {B}.
            Map<Product, Set<AllergenGroup>> result = new HashMap<>(cached);
            result.keySet().retainAll(products);
            return result;
        }
        // Filtered miss: the result is not stored, because a later full request would otherwise
        // get this partial map.
        return supplier.get();
    }

    @NotNull
    public Map<ProductTreeEntity, ProductTreeWarning> getCachedProductTreeWarnings(
            @NotNull LocalDate date,
            @NotNull Supplier<Map<ProductTreeEntity, ProductTreeWarning>> supplier
    ) {
        Map<ProductTreeEntity, ProductTreeWarning> cached = productsWarningsCache.get(date);
        if (cached == null) {
            Map<ProductTreeEntity, ProductTreeWarning> result = supplier.get();
            productsWarningsCache.put(date, result);
            return result;
        }
        return cached;
    }

    /**
     * Same per-day memo as the warnings cache; the supplier runs only when the day has no stored
     * map.
     */
    public Map<Product, List<Product>> getCachedProductUsages(@NotNull LocalDate date, @NotNull Supplier<Map<Product, List<Product>>> supplier) {
        Map<Product, List<Product>> cached = productUsagesCache.get(date);
        if (cached == null) {
            Map<Product, List<Product>> result = supplier.get();
            productUsagesCache.put(date, result);
            return result;
        }
        return cached;
    }

    /**
     * Always stores the supplier's result on a miss, with no product filtering; a null department
     * is a key of its own.
     */
    public Map<Product, ProductWriteoffStrategy> getCachedWriteOffStrategies(
            @Nullable DepartmentEntity department,
            @NotNull LocalDate date,
            @NotNull Supplier<Map<Product, ProductWriteoffStrategy>> supplier
    ) {
        DepartmentDayCacheKey key = new DepartmentDayCacheKey(department, date);
        Map<Product, ProductWriteoffStrategy> cached = writeOffStrategyCache.get(key);
        if (cached == null) {
            Map<Product, ProductWriteoffStrategy> result = supplier.get();
            writeOffStrategyCache.put(key, result);
            return result;
        }
        return cached;
    }

    /**
     * Value key for the department-day caches; two keys are equal when both fields are equal, so a
     * fresh key built on each call still finds earlier entries.
     */
    private static class DepartmentDayCacheKey {

        @Nullable
        private final DepartmentEntity department;
        @NotNull
        private final LocalDate day;

        public DepartmentDayCacheKey(
                @Nullable DepartmentEntity department,
                @NotNull LocalDate day
        ) {
            this.department = department;
            this.day = day;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Exact class comparison, so only another DepartmentDayCacheKey can be equal.
            if (o == null || getClass() != o.getClass()) return false;
            DepartmentDayCacheKey that = (DepartmentDayCacheKey) o;
            return Objects.equals(department, that.department) &&
                    Objects.equals(day, that.day);
        }

        @Override
        public int hashCode() {
            // Objects.hash accepts the null department, consistent with the Objects.equals check
            // above.
            return Objects.hash(department, day);
        }
    }

    /**
     * Unloading hooks have empty bodies; onAny clears every day's entry, not just the ones touched
     * by the changed entity.
     */
    private class ProductUsagesCacheClearListener extends AbstractObjectEventListener<CachedEntity> {
        @Override
        public void onUnloading(CachedEntity value) {
            // do nothing
        }

        @Override
        public void onUnloaded(CachedEntity value) {
            // do nothing
        }

        @Override
        protected void onAny(CachedEntity value) {
            productUsagesCache.clear();
        }
    }

    /**
     * Empties every department-day entry; strategies are rebuilt per key on the next request.
     */
    private class WriteOffStrategyCacheClearListener extends AbstractObjectEventListener<CachedEntity> {
        @Override
        public void onUnloading(CachedEntity value) {
            // do nothing
        }

        @Override
        public void onUnloaded(CachedEntity value) {
            // do nothing
        }

        @Override
        protected void onAny(CachedEntity value) {
            writeOffStrategyCache.clear();
        }
    }

    /**
     * Registered for charts and products; each event drops warnings for all days.
     */
    private class WarningsCacheClearListener extends AbstractObjectEventListener<CachedEntity> {
        @Override
        public void onUnloading(CachedEntity value) {
            // do nothing
        }

        @Override
        public void onUnloaded(CachedEntity value) {
            // do nothing
        }

        @Override
        protected void onAny(CachedEntity value) {
            productsWarningsCache.clear();
        }
    }

    /**
     * Shared by allergen group, chart and product registrations; clearing drops both full and
     * per-department entries.
     */
    private class AllergensCacheClearListener extends AbstractObjectEventListener<CachedEntity> {
        @Override
        public void onUnloading(CachedEntity value) {
            // do nothing
        }

        @Override
        public void onUnloaded(CachedEntity value) {
            // do nothing
        }

        @Override
        protected void onAny(CachedEntity value) {
            allergensCache.clear();
        }
    }
}
