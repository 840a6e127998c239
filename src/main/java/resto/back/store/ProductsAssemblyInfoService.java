/*
 * Answers questions about products and their assembly charts for a remote service: warnings in the
 * product tree, which products use an ingredient, write-off strategies, allergen groups,
 * disassembled ingredient amounts and chart outcomes. Most public entry points truncate the
 * operational date to the start of the day and ask LoadedAssemblyChartDao for a result keyed by
 * that local date. They pass a private overload as a lambda that computes the result from charts
 * valid on that date. Chart data comes from AssemblyChartTable, PreparedAssemblyChartTable or
 * chart trees built by ProductsAssemblyChartService and AssemblyChartsTreeDayRecursiveBuilder. The
 * class keeps no mutable state; every member is static.
 */
package resto.back.store;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.dao.AssemblyChartDao;
import resto.back.store.dao.LoadedAssemblyChartDao;
import resto.back.store.recompute.PreparedAssemblyChart;
import resto.back.store.recompute.PreparedAssemblyChartTable;
import resto.back.store.recompute.ProductsMap;
import resto.caller.Arg;
import resto.caller.Op;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.Transactional;
import resto.db.hibernate.HibernateSession;
import resto.front.AllergenGroupsFrontDto;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.UsesDB;
import resto.utils.DateUtils;
import resto.utils.DecimalUtils;
import resto.utils.ProductHelper;
import resto.utils.collect.AmountMap;
import resto.utils.log4j.RestoLogger;

@RemoteService(name = "productsInfo")
public class ProductsAssemblyInfoService {

    private final static RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Truncating to the start of the day means every call on one operational day uses the same
     * LocalDate key, and the lambda passes that same truncated date to the private overload.
     */
    @Transactional
    public static @NotNull Map<ProductTreeEntity, ProductTreeWarning> getProductTreeWarnings() {
        final Date today = DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate());
        final Map<ProductTreeEntity, ProductTreeWarning> warnings =
                RestoServiceLocator.get(LoadedAssemblyChartDao.class).
                        getCachedProductTreeWarnings(DateUtils.toLocalDate(today), () -> getProductTreeWarnings(today));
        return warnings;
    }

    @Transactional
    private static @NotNull Map<ProductTreeEntity, ProductTreeWarning> getProductTreeWarnings(@NotNull final Date today) {
        Map<ProductTreeEntity, ProductTreeWarning> result = Maps.newHashMap();

        // Charts valid on the date, keyed by product; a product with no entry here goes to the
        // no-chart branch of checkWarning with a null chart.
        Map<Product, AssemblyChart> charts = AssemblyChartTable.getInstance().getAllByDate(today);
        final List<Product> products = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Product.class);
        for (Product product : products) {
            if (product.isDeleted()) {
                continue;
            }

            AssemblyChart chart = charts.get(product);
            ProductTreeWarning warning = checkWarning(product, chart);
            if (warning != null) {
                result.put(product, warning);
                ProductGroup productTreeEntity = product.getParent();
                // The walk stops at the root, where getParent returns null.
                while (productTreeEntity != null) {
                    result.put(productTreeEntity, ProductTreeWarning.GROUP_HAS_WARNINGS);
                    productTreeEntity = productTreeEntity.getParent();
                }
            }
        }
        return result;
    }

    /**
     * Checks run in a fixed order and the first match wins: wrong strategy, then empty chart, then
     * deleted ingredients. Without a chart only MISSED_ASSEMBLY_CHART can result, and null means
     * no warning.
     */
    private static @Nullable ProductTreeWarning checkWarning(final @NotNull Product product, final @Nullable AssemblyChart chart) {
        if (chart != null) {
            List<AssemblyChartItem> items = chart.getItems();
            ProductWriteoffStrategy writeoffStrategy = chart.getWriteoffStrategy();
            // Accountable products must be written off DIRECT and services must be ASSEMBLE; for
            // example, an accountable product whose chart says ASSEMBLE gets
            // WRONG_WRITEOFF_STRATEGY before its items are looked at.
            if ((product.isAccountable() && writeoffStrategy != ProductWriteoffStrategy.DIRECT)
                    || (product.getType() == ProductType.SERVICE && writeoffStrategy != ProductWriteoffStrategy.ASSEMBLE)) {
                return ProductTreeWarning.WRONG_WRITEOFF_STRATEGY;
            }

            // An empty chart warns when mayHaveAssemblyCharts is true, or when a product that is
            // neither SERVICE nor RATE has its chart set to ASSEMBLE.
            if (items.isEmpty()) {
                boolean hasModifiers = product.mayHaveAssemblyCharts();
                if (hasModifiers || (product.getType() != ProductType.SERVICE && product.getType() != ProductType.RATE
                        && writeoffStrategy == ProductWriteoffStrategy.ASSEMBLE)) {
                    return ProductTreeWarning.EMPTY_ASSEMBLY_CHART;
                }
            }

            // The first deleted ingredient found ends the check; the others are not inspected.
            for (AssemblyChartItem item : items) {
                if (item.getProduct().isDeleted()) {
                    return ProductTreeWarning.ASSEMBLY_CHART_CONTAINS_DELETED_ITEMS;
                }
            }
        } else {
            // With no chart, only a non-accountable product whose type defaults to DIRECT
            // write-off is warned about.
            if (!product.isAccountable()
                    && ProductWriteoffStrategy.getDefaultFor(product.getType()) == ProductWriteoffStrategy.DIRECT) {
                return ProductTreeWarning.MISSED_ASSEMBLY_CHART;
            }
        }

        return null;
    }

    /**
     * Turns the cached usage map into ingredient id mapped to the names of the products whose
     * charts use it. The cache access is wrapped in callTransacted.
     */
    @Transactional
    public static @NotNull Map<Guid, String> getProductUsagesSummary() {
        final Date today = DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate());

        final Map<Product, List<Product>> productUsageSummary = RestoServiceLocator.get(EntityManager.class).callTransacted(
        () ->
            RestoServiceLocator.get(LoadedAssemblyChartDao.class).getCachedProductUsages(
                    DateUtils.toLocalDate(today),
                    () -> getProductUsagesSummary(today))
        );

        final Map<Guid, String> result = Maps.newHashMap();
        // Names are sorted, then joined; for example, an ingredient used by Soup and Borsch maps
        // to "Borsch, Soup". A product listed twice for one ingredient appears twice in the
        // string.
        productUsageSummary.forEach((key, value) -> result.put(key.getId(), value.stream()
                .map(Product::getName)
                .sorted()
                .collect(Collectors.joining(", "))));

        return result;
    }

    @Transactional
    public static @NotNull Map<Product, List<Product>> getProductUsagesSummary(@NotNull final Date date) {
        final Map<Product, List<Product>> result = Maps.newHashMap();
        final Map<Product, AssemblyChart> chartMap = AssemblyChartTable.getInstance().getAllByDate(date);

        for (Entry<Product, AssemblyChart> entry : chartMap.entrySet()) {
            final Product product = entry.getKey();
            final AssemblyChart chart = entry.getValue();
            for (AssemblyChartItem item : chart.getItems()) {
                // исключаем удалённые блюда из результата, если ингредиент не удалён
                if (product.isDeleted() && !item.getProduct().isDeleted()) {
                    continue;
                }

                // A chart that contains the same ingredient in two items adds its product twice to
                // that ingredient's list.
                result.computeIfAbsent(item.getProduct(), k -> new ArrayList<>()).add(product);
            }
        }
        return result;
    }

    /** Вытягивает из ТТК комментарии, описывающие продукт. */
    @Op @UsesDB
    public static Map<Product, String> getProductOutputComments(
        @Arg("date") final @NotNull Date date,
        @Arg("products") final @Nullable Collection<Product> products)
    {
        // If isInPeriod is true for the date, the DAO of the in-memory context is called inside
        // callTransacted; otherwise the database DAO is called directly. A null products
        // collection is passed through to the DAO unchanged.
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        if (em.isInPeriod(date)) {
            return em.callTransacted(() -> RestoServiceLocator.get(AssemblyChartDao.class).getProductOutputComments(date, products));
        } else {
            return RestoServiceLocator.get(AssemblyChartDao.class).getProductOutputComments(date, products);
        }
    }

    /** Возвращает стратегии списания продуктов по текущим ТТК */
    @NotTransacted
    public static @NotNull Map<Product, ProductWriteoffStrategy> getCurrentWriteOffStrategyForProducts(
            @Arg("department") @Nullable DepartmentEntity department)
    {
        // The cache key includes the department as given, null included, and the same department
        // is passed on to getWriteoffStrategyFor.
        final Date today = DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate());
        final Map<Product, ProductWriteoffStrategy> result = RestoServiceLocator.get(EntityManager.class).callTransacted(
        () ->
        RestoServiceLocator.get(LoadedAssemblyChartDao.class).getCachedWriteOffStrategies(
                department, DateUtils.toLocalDate(today),
                () -> getCurrentWriteOffStrategyForProducts(department, today))
        );
        return result;
    }

    /** Возвращает стратегии списания продуктов по ТТК на указанную дату */
    @Transactional
    private static @NotNull Map<Product, ProductWriteoffStrategy> getCurrentWriteOffStrategyForProducts(
            @Nullable DepartmentEntity department,
            @NotNull final Date today)
    {
        // Has one entry per chart valid on the date, keyed by chart.getProduct(); products without
        // a chart are absent. The department decides which strategy the chart reports.
        Map<Product, ProductWriteoffStrategy> result = new HashMap<>();
        final Map<Product, AssemblyChart> charts = AssemblyChartTable.getInstance().getAllByDate(today);
        for (AssemblyChart chart : charts.values()) {
            ProductWriteoffStrategy strategy = chart.getWriteoffStrategyFor(department);
            result.put(chart.getProduct(), strategy);
        }
        return result;
    }

    /** Возвращает названия продуктов (с учётом продуктов из их ТТК) без размеров, у которых задана шкала размеров или схема модификаторов */
    @Op @UsesDB
    public static Set<String> getProductsWithDeprecatedProductScale(
            @Arg("date") final @NotNull Date date,
            @Arg("products") final @NotNull List<Product> products) {
        // Products of these types should not carry sizes; any of them that has a modifier schema
        // or a product scale is reported.
        final Set<ProductType> productTypesWithoutProductSize = ImmutableSet.of(
                ProductType.GOODS,
                ProductType.SERVICE,
                ProductType.RATE);

        // Starts from the given products and adds every product reachable through their chart
        // trees on the date, with no department filter. Nested ingredients are therefore checked
        // as well, and duplicates collapse in the set.
        final Set<Product> result = Sets.newHashSet(products);
        final Map<Product, AssemblyChartsTree> assemblyCharts = ProductsAssemblyChartService.getAssemblyChartsTree(date, products, null);
        for (Entry<Product, AssemblyChartsTree> pair : assemblyCharts.entrySet()) {
            result.addAll(pair.getValue().getAllProductsRecursive());
        }

        // Returns names, so two different products with the same name count once.
        return result.stream()
                .filter(product -> productTypesWithoutProductSize.contains(product.getType()))
                .filter(product -> product.getModifierSchema() != null || product.getProductScale() != null)
                .map(LocalizableNamePersistedEntity::getName)
                .sorted()
                .collect(Collectors.toSet());
    }

    @Op
    public static Collection<String> getModifiersContainingProduct(
            @Arg("modifiers") final @NotNull List<Product> modifiers,
            @Arg("product") final @NotNull Product product,
            @Arg("department") final @Nullable DepartmentEntity department
    ) {
        // A set, so a modifier whose current and future trees both match adds its name only once.
        final Set<String> result = new HashSet<>();

        // Uses the current wall-clock time rather than the operational date, and collects both
        // current and future trees for each modifier. A modifier therefore matches if any of those
        // charts contains the product.
        final Map<Product, Collection<AssemblyChartsTree>> modifierTrees =
                ProductsAssemblyChartService.getCurrentAndFutureAssemblyChartTrees(new Date(), modifiers, department);

        for (Entry<Product, Collection<AssemblyChartsTree>> item : modifierTrees.entrySet()) {
            for (AssemblyChartsTree assemblyChartsTree : item.getValue()) {
                final Collection<Product> allAssemblyProducts = assemblyChartsTree.getAllProductsRecursive();
                // The ids are compared so that a modifier counts as matching when it is the
                // product itself.
                if (item.getKey().getId().equals(product.getId())
                        || allAssemblyProducts.contains(product)) {
                    result.add(item.getKey().getName());
                }
            }
        }
        return result;
    }

    @Op
    public static List<String> getProductsFromModifierAssemblyChartContainingThatSameModifier(
            @Arg("modifier") final @NotNull Product modifier,
            @Arg("modifierProducts") final @NotNull List<Product> rootProductsFromModifierAssembly,
            @Arg("department") final @Nullable DepartmentEntity department
    ) {
        // Starts with the given root products, then appends each tree key and every product in its
        // tree. The contains checks keep the list free of duplicates and keep the order in which
        // products are first met.
        final List<Product> allModifierProducts = new ArrayList<>();
        allModifierProducts.addAll(rootProductsFromModifierAssembly);

        final Date today = DateUtils.toStartOfTheDay(TerminalSessionImpl.getOpDate());
        Map<Product, AssemblyChartsTree> rootProductTrees = ProductsAssemblyChartService.getAssemblyChartsTree(today,
                rootProductsFromModifierAssembly, department);

        for (Entry<Product, AssemblyChartsTree> item : rootProductTrees.entrySet()) {
            if (!allModifierProducts.contains(item.getKey())) {
                allModifierProducts.add(item.getKey());
            }

            final Collection<Product> allAssemblyProducts = item.getValue().getAllProductsRecursive();
            for (Product assemblyProduct : allAssemblyProducts) {
                // Null entries from getAllProductsRecursive are skipped.
                if (assemblyProduct != null && !allModifierProducts.contains(assemblyProduct)) {
                    allModifierProducts.add(assemblyProduct);
                }
            }
        }

        final List<String> result = new ArrayList<>();
        for (Product item : allModifierProducts) {
            // Because the list has no duplicates, each name is added at most once per distinct
            // product, in list order.
            if (item.containsModifier(modifier)) {
                result.add(item.getName());
            }
        }

        return result;
    }

    @NotTransacted
    public static AllergenGroupsFrontDto getAllProductsWithAllergenGroups(
            @Arg("department") final @Nullable DepartmentEntity department) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        // Covers every product returned by getAll, and uses the operational date without
        // truncation. Only the local date matters for the cache key in getAllergenGroups.
        final List<Product> products = new ArrayList<>(em.getAll(Product.class));
        final Date date = TerminalSessionImpl.getOpDate();

        final Map<Product, Set<AllergenGroup>> objectsResult = getAllergenGroups(department, products, date);
        // Entity sets are reduced to id sets so that AllergenGroupsFrontDto carries only Guids.
        Map<Guid, Set<Guid>> result = new HashMap<>();

        for (Entry<Product, Set<AllergenGroup>> entry : objectsResult.entrySet()) {
            result.put(entry.getKey().getId(),
                    new HashSet<>(EntityUtil.getEntitiesIds(entry.getValue())));
        }
        return new AllergenGroupsFrontDto(result);
    }

    @Op @NotTransacted
    public static Map<Product, Set<AllergenGroup>> getAllergenGroups(
            @Arg("department") final @Nullable DepartmentEntity department,
            @Arg("products") final @Nullable List<Product> products,
            @Arg("date") final @NotNull Date date) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);

        // Dates before the period start are computed directly in a read-only Hibernate session,
        // bypassing the cache. Later dates go through the cache keyed by department, product list
        // and local date, inside callTransacted.
        if (date.before(em.getPeriodStartDate())) {
            return HibernateSession.execReadonly(() -> getAllergenGroupsImpl(department, products, date));
        } else {
            @SuppressWarnings("unchecked")
            final Map<Product, Set<AllergenGroup>> result = em.callTransacted(
            () ->
            RestoServiceLocator.get(LoadedAssemblyChartDao.class).getCachedAllergenGroups(
                    department, products, DateUtils.toLocalDate(date),
                    () -> getAllergenGroupsImpl(department, products, date)));
            return result;
        }
    }

    private static @NotNull Map<Product, Set<AllergenGroup>> getAllergenGroupsImpl(
            @Nullable DepartmentEntity department,
            @Nullable List<Product> products,
            @NotNull Date date) {

        // The trees are built before the null check below, so buildRecursiveByProducts receives
        // the original, possibly null, list.
        final Map<Product, AssemblyChartsTree> chartTrees =
                new AssemblyChartsTreeDayRecursiveBuilder(date, department).buildRecursiveByProducts(products);

        if (products == null) {
            // берем не нулевые продукты, а все
            products = Lists.newArrayList(RestoServiceLocator.get(EntityManager.class).getAll(Product.class));
        }

        final Map<Product, Set<AllergenGroup>> resultMap = new HashMap<>();

        for (Product product : products) {
            // DISH, MODIFIER and PREPARED take their allergens from their chart and fall back to
            // their own allergens. GOODS and OUTER use only their own, SERVICE, PETROL and RATE
            // get none, and any other type throws.
            switch (product.getType()) {
                case DISH:
                case MODIFIER:
                case PREPARED: {
                    final AssemblyChartsTree assemblyChartsTree = chartTrees.get(product);
                    boolean assemblyChartEmpty = false; //ТТК пустая
                    //в этом случае нужно смотреть только аллергены самого продукта, а не поход в ТТК
                    if (assemblyChartsTree != null) {
                        // пробуем получить продукты из АК
                        final Collection<Product> allProducts =
                                assemblyChartsTree.getAllProducts(assemblyChartsTree.getRoot(), department);
                        // A tree that yields no products counts as an empty chart, so the
                        // product's own allergen groups are used further down.
                        if (allProducts.isEmpty()) {
                            assemblyChartEmpty = true;
                        } else {
                            assemblyChartEmpty = false;
                            // Only ingredients of these types contribute; for example, a SERVICE
                            // item in the chart adds nothing. When the chart has products,
                            // allergens set on the dish itself are not included.
                            Collection<ProductType> desiredProductTypes = new HashSet<>(
                                    Arrays.asList(ProductType.GOODS, ProductType.DISH,
                                            ProductType.MODIFIER, ProductType.PREPARED, ProductType.OUTER));
                            final Set<AllergenGroup> resultAllergenGroups = allProducts.stream()
                                    .filter(p -> desiredProductTypes.contains(p.getType()))
                                    .map(Product::getAllergenGroups)
                                    .filter(Objects::nonNull)
                                    .flatMap(Collection::stream)
                                    .filter(allergenGroup -> !allergenGroup.isDeleted())
                                    .collect(Collectors.toSet());

                            // A product with no non-deleted allergen groups is left out of the map
                            // rather than mapped to an empty set.
                            if (!resultAllergenGroups.isEmpty()) {
                                resultMap.put(product, resultAllergenGroups);
                            }
                        }
                    }

                    // The fallback runs when there is no tree or the tree is empty; in both cases
                    // this pass has stored nothing yet. The containsKey branch is therefore taken
                    // only when the same product appears twice in the input list.
                    if ((assemblyChartsTree == null || assemblyChartEmpty)
                            && product.getAllergenGroups() != null) {
                        final Set<AllergenGroup> allergenGroups = product.getAllergenGroups().stream()
                                .filter(allergenGroup -> !allergenGroup.isDeleted())
                                .collect(Collectors.toSet());
                        if (!allergenGroups.isEmpty()) {
                            if (resultMap.containsKey(product)) {
                                resultMap.get(product).addAll(allergenGroups);
                            } else {
                                resultMap.put(product, allergenGroups);
                            }
                        }
                    }
                    break;
                }
                case GOODS:
                case OUTER: {
                    if (product.getAllergenGroups() != null) {
                        final Set<AllergenGroup> allergenGroups = product.getAllergenGroups().stream()
                                .filter(allergenGroup -> !allergenGroup.isDeleted())
                                .collect(Collectors.toSet());
                        if (!allergenGroups.isEmpty()) {
                            resultMap.put(product, allergenGroups);
                        }
                    }
                    break;
                }
                case SERVICE:
                case PETROL:
                case RATE:
                    break;
                default:
                    // Any other type, including an enum constant not listed above, raises
                    // RestoException with the type and the product in the message.
                    throw RestoException.format("Allergen groups are not implemented for product type %s of %s",
                            product.getType(), product);
            }
        }

        return resultMap;
    }

    @Op
    public static Map<Product, BigDecimal> getDisassembledAmounts(
            @Arg("productSizeSet") Map<ProductSizeKey, BigDecimal> productSizeSet
            , @Arg("date") Date date
            , @Arg("store") Store store)
    {
        // For each product and size key that has a prepared chart on the date, adds its
        // ingredients multiplied by the key's amount. Ingredients shared between keys are summed.
        Map<Product, BigDecimal> result = new HashMap<>();
        for (Map.Entry<ProductSizeKey, BigDecimal> entry : productSizeSet.entrySet()) {
            PreparedAssemblyChart chart =
                    PreparedAssemblyChartTable.getInstance().getByDate(entry.getKey().getProduct(), date);
            if (chart == null) {
                continue;
            }
            AmountMap<Product, BigDecimal> ingredientsMap;
            // A scaled product given without a size uses the store's whole-chart map. Otherwise
            // the per-size map is used, scaled by ProductHelper's size factor for that size and
            // amount, and the formatted text supplies context for its errors.
            if (entry.getKey().getProduct().getProductScale() != null && entry.getKey().getProductSize() == null) {
                ingredientsMap = chart.getProductsMapFor(store);
            } else {
                final ProductsMap productsMap = chart.getProductsMap(store);
                final BigDecimal productSizeFactor = ProductHelper.getProductSizeFactor(entry.getKey().getProduct(),
                        entry.getKey().getProductSize(),
                        entry.getValue(),
                        String.format("while processing:%n%s", entry.getKey().getProduct()));
                ingredientsMap = productsMap.getFor(entry.getKey().getProductSize(), productSizeFactor);
            }
            for (Product chartProduct : ingredientsMap.getKeys()) {
                // For example, 0.2 of an ingredient per unit and a key amount of 3 give 0.6, which
                // merge adds to the amounts from other keys.
                BigDecimal amount = ingredientsMap.getAmount(chartProduct).multiply(entry.getValue());
                result.merge(chartProduct, amount, BigDecimal::add);
            }
        }
        return result;
    }
    /**
     * Считает выход продуктов согласно ТТК.
     * <br>
     * Выход считается как суммарный вес ингредиентов на выходе / количество продукта на выходе по ТТК.
     */
    @Op @UsesDB
    public static Map<Product, BigDecimal> getProductOutcomes(
            @Arg("date") final Date date)
    {
        final HashMap<Product, BigDecimal> outcomes = new HashMap<>();

        // processAllByDate hands the callback the charts keyed by product.
        AssemblyChartTable.getInstance().processAllByDate(date, chartsByProduct -> {
            for (Map.Entry<Product, AssemblyChart> entry : chartsByProduct.entrySet()) {
                final AssemblyChart chart = entry.getValue();

                // Produce outcomes
                if (chart.getAssembledAmount().signum() > 0) {
                    BigDecimal out = BigDecimal.ZERO;
                    for (AssemblyChartItem item : chart.getItems()) {
                        // Output weight is amount out times unit weight, summed over items. For
                        // example, 0.3 × 1 plus 0.5 × 0.4 gives 0.5, and with an assembled amount
                        // of 2 MATH_AMOUNT_STRATEGY gives 0.25.
                        out = out.add(item.getAmountOut().multiply(item.getProduct().getUnitWeight()));
                    }

                    outcomes.put(entry.getKey(),
                            DecimalUtils.MATH_AMOUNT_STRATEGY.divide(out, chart.getAssembledAmount()));
                }
            }
        });
        return outcomes;
    }
}
