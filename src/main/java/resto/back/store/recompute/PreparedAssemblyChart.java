/*
 * Flattens the assembly chart that is valid for one product at this entry's dateFrom into a list
 * of stored PreparedAssemblyChartItem rows, one per product, size and store predicate. build()
 * looks up the source AssemblyChart and the prepared charts of its components for the same date. A
 * component whose prepared chart limits direct write-off to only some stores is split: stores
 * without direct write-off get that chart's items scaled by the component amount, and the others
 * get the component itself. build() reads component charts as they are already stored and does not
 * rebuild them, so they need to be current before it runs. The getters then filter the rows by
 * store or department and turn them into amount maps for write-off.
 */
package resto.back.store.recompute;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.AssemblyChart;
import resto.back.store.AssemblyChartItem;
import resto.back.store.AssemblyChartTable;
import resto.back.store.AssemblyChartVersionCompatibility;
import resto.back.store.Product;
import resto.back.store.ProductSize;
import resto.back.store.ProductWriteoffStrategy;
import resto.back.store.SetPredicate;
import resto.back.store.Store;
import resto.back.store.StoreSpecification;
import resto.back.store.StoreSpecificationEntity;
import resto.back.store.recompute.dao.LoadedStoreSpecificationEntityDao;
import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntityWithItems;
import resto.db.DefaultNull;
import resto.db.OrderedHibernateEntity;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.utils.DecimalVectorSpace;
import resto.utils.collect.AmountMap;
import resto.utils.collect.CollectionsUtil;
import resto.utils.log4j.RestoLogger;
import resto.utils.math.BigDecimalMathStrategy;

@Entity @Access(AccessType.FIELD) @RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@TableIndexes({
        @TableIndex(columnNames = {"product", "dateFrom"}, clustered = true)
})
public class PreparedAssemblyChart extends AbstractKeyedTimeTableItem<Product> implements CachedEntityWithItems {

    private static final RestoLogger LOG = RestoLogger.getLogger();
    public static final Property<Product> PRODUCT = new Property<Product>("product");

    public static final Function<PreparedAssemblyChart, Date> FUNCTION_DATE_TO = timeTableItem -> timeTableItem.getDateTo();

    // Rounding used for base amounts taken from source chart items, HALF_UP, before they scale
    // inner charts.
    private static final BigDecimalMathStrategy INTERMEDIATE_MATH_STRATEGY = new BigDecimalMathStrategy(32, RoundingMode.HALF_UP);

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    private Product product;

    @DefaultNull
    private ProductWriteoffStrategy writeoffStrategy;

    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "PreparedAssemblyChart"),
                    @Parameter(name = "fieldName", value = "directWriteoffStoreSpecification")
            }
    )
    private StoreSpecification directWriteoffStoreSpecification;

    @NotNull @org.jetbrains.annotations.NotNull
    private ProductSizeAssemblyStrategy productSizeAssemblyStrategy;

    // Items are loaded eagerly, cascade with the chart including orphan deletion, and are sorted
    // by sort weight; build() replaces this list.
    @OneToMany(cascade=CascadeType.ALL, fetch=FetchType.EAGER, mappedBy="assemblyChart")
    @Cascade({org.hibernate.annotations.CascadeType.ALL,
            org.hibernate.annotations.CascadeType.DELETE_ORPHAN })
    @Sort(type = SortType.COMPARATOR, comparator = OrderedHibernateEntity.SortWeightComparator.class)
    @NotNull
    private List<PreparedAssemblyChartItem> items = Lists.newArrayList();

    // No-argument constructor for JPA; with field access the persistence layer fills
    // productSizeAssemblyStrategy on load.
    protected PreparedAssemblyChart() {
        super();
        this.productSizeAssemblyStrategy = null;
    }

    public PreparedAssemblyChart(Product product, Date applying_date, @org.jetbrains.annotations.NotNull ProductSizeAssemblyStrategy productSizeAssemblyStrategy) {
        super(applying_date);
        this.product = product;
        this.productSizeAssemblyStrategy = productSizeAssemblyStrategy;
    }

    public int getItemsCount() {
        return CollectionsUtil.tryGetSize(items);
    }

    @org.jetbrains.annotations.NotNull
    public ProductWriteoffStrategy getWriteoffStrategyFor(@Nullable Store store) {
        ProductWriteoffStrategy strategy = AssemblyChart.computeWriteoffStrategyFor(store, this.writeoffStrategy, this.directWriteoffStoreSpecification);
        return strategy;
    }

    @org.jetbrains.annotations.NotNull
    public StoreSpecification getEffectiveDirectWriteoffStoreSpecification() {
        StoreSpecification specification = AssemblyChart.computeDirectWriteoffStoreSpecification(this.writeoffStrategy, this.directWriteoffStoreSpecification);
        return specification;
    }

    // Rebuilds items from the AssemblyChart for this product at dateFrom. Rows whose specification
    // equals exactly one previous row reuse that row and only get a new amount, so their identity
    // survives a rebuild.
    public void build() {
        // кеширование для сохранения прежних идентификаторов
        Multimap<AssemblyChartItemSpecification, PreparedAssemblyChartItem> oldItems = Multimaps.index(items, chartItem -> chartItem.getSpecification());

        AmountMap<AssemblyChartItemSpecification, BigDecimal> products = AmountMap.newInstance();

        items = new ArrayList<>();

        AssemblyChart assemblyChart =
                AssemblyChartTable.getInstance().getByDate(product, getDateFrom());

        if (assemblyChart != null) {
            setWriteoffStrategy(assemblyChart.getWriteoffStrategy());
            directWriteoffStoreSpecification = assemblyChart.getDirectWriteoffStoreSpecification();

            for (AssemblyChartItem item : assemblyChart.getItems()) {

                Product itemProduct = item.getProduct();

                ProductSize outerProductSizeSpecification = item.getProductSizeSpecification();

                // A component equal to the chart's own product is logged and dropped, since
                // expanding it would refer to this chart.
                if (Objects.equals(itemProduct.getId(), product.getId())) {
                    LOG.warn.format("Self-referencing assembly chart: %s", itemProduct);
                    continue;
                }

                BigDecimal baseAmount = item.getBaseAmount(INTERMEDIATE_MATH_STRATEGY);
                // Components with zero base amount contribute nothing and are skipped.
                if (baseAmount.signum() == 0)
                    continue;

                PreparedAssemblyChart preparedAssemblyChart =
                        PreparedAssemblyChartTable.getInstance().getByDate(itemProduct, getDateFrom());

                SetPredicate<DepartmentEntity> itemPredicate = item.getDepartmentPredicate();
                // Expansion happens only when the component has a prepared chart and its direct
                // write-off predicate is not always true. If direct write-off applies everywhere,
                // or there is no prepared chart, the component is kept whole in the else branch.
                if (preparedAssemblyChart != null && !preparedAssemblyChart.getEffectiveDirectWriteoffStoreSpecification().getPredicate().isAlwaysTrue()) {

                    // A cycle back to this product is only logged; expansion still goes ahead.
                    for (PreparedAssemblyChartItem innerItem : preparedAssemblyChart.getItems()) {
                        if (Objects.equals(innerItem.getProduct().getId(), product.getId())) {
                            LOG.warn.format("Cyclic assembly chart: %s->%s", itemProduct, innerItem);
                        }
                    }

                    // getItemAmountsMap returns a new map, so multiplying it scales inner amounts
                    // per one unit of component without touching the inner chart's rows. Example:
                    // base amount 2 and an inner row of 0.5 gives 1.0.
                    AmountMap<AssemblyChartItemSpecification, BigDecimal> productsSet = preparedAssemblyChart.getItemAmountsMap();
                    productsSet.multiply(baseAmount);
                    SetPredicate<DepartmentEntity> directWriteoffPredicate = preparedAssemblyChart.getEffectiveDirectWriteoffStoreSpecification().getPredicate();
                    // Stores matching the component's own departments but not the inner direct
                    // write-off predicate receive the ingredients instead of the component.
                    SetPredicate<DepartmentEntity> notDirectWriteoffPredicate = itemPredicate.and(directWriteoffPredicate.not());

                    // группировка позиций по размерам
                    HashMap<ProductSize, List<AssemblyChartItemSpecification>> itemsBySize = Maps.newHashMap();
                    for (AssemblyChartItemSpecification itemSpecification : productsSet.getKeys()) {
                        itemsBySize.computeIfAbsent(itemSpecification.getProductSizeSpecification(), (i) -> new ArrayList<>())
                                .add(itemSpecification);
                    }

                    // Only inner rows whose size equals the outer item's size are taken; rows for
                    // other sizes are dropped. A null outer size picks the inner rows without
                    // size.
                    List<AssemblyChartItemSpecification> itemsToAdd = itemsBySize.get(outerProductSizeSpecification) == null ? Lists.newArrayList() : itemsBySize.get(outerProductSizeSpecification);
                    // Для внешней ТТК в режиме V_7_0 при отсутствии позиций нужного размера
                    // берутся позиции без размера из внутренней ТТК с общей стратегией размеров
                    if (itemsToAdd.isEmpty() && outerProductSizeSpecification != null
                            && assemblyChart.getVersionCompatibility() == AssemblyChartVersionCompatibility.V_7_0
                            && preparedAssemblyChart.getProductSizeAssemblyStrategy() == ProductSizeAssemblyStrategy.COMMON) {
                        itemsToAdd = itemsBySize.get(null) == null ? Lists.newArrayList() : itemsBySize.get(null);
                    }

                    // Each taken ingredient is re-keyed to the outer size and narrowed to the
                    // stores without direct write-off.
                    for (AssemblyChartItemSpecification itemSpecification : itemsToAdd) {
                        products.add(AssemblyChartItemSpecification.of(itemSpecification.getProduct(),
                                        outerProductSizeSpecification,
                                        itemSpecification.getStoreSpecification().and(notDirectWriteoffPredicate)),
                                productsSet.getAmount(itemSpecification));
                    }
                    // The component itself is kept for stores where direct write-off applies. If
                    // that predicate is always false, this entry's predicate is always false and
                    // the loop below drops it.
                    products.add(AssemblyChartItemSpecification.of(itemProduct, outerProductSizeSpecification, itemPredicate.and(directWriteoffPredicate)), baseAmount);

                } else {
                    products.add(AssemblyChartItemSpecification.of(itemProduct, outerProductSizeSpecification, itemPredicate), baseAmount);
                }
            }
        } else {
            // Without a source chart the strategy falls back to the default for the product type,
            // and items stay empty.
            setWriteoffStrategy(ProductWriteoffStrategy.getDefaultFor(product.getType()));
        }

        for (AssemblyChartItemSpecification itemSpecification : products.getKeys()) {
            SetPredicate<DepartmentEntity> setPredicate = itemSpecification.getStoreSpecification();
            // Specifications that no store can satisfy are not stored.
            if (setPredicate.isAlwaysFalse())
                continue;

            PreparedAssemblyChartItem item;

            // берем старый ключ из существующих, если ситуация однозначна
            Collection<PreparedAssemblyChartItem> oldItemsForKey = oldItems.get(itemSpecification);
            // Zero or several old rows with this specification make the match ambiguous, so a new
            // row is created instead.
            if (oldItemsForKey.size() == 1) {
                item = oldItemsForKey.iterator().next();
                item.setAmount(products.getAmount(itemSpecification));
            } else {

                StoreSpecificationEntity storeSpecificationEntity = getOrCreateStoreSpecificationEntity(itemSpecification.getStoreSpecification());

                // создаем нового
                item = new PreparedAssemblyChartItem(itemSpecification.getProduct(), storeSpecificationEntity, itemSpecification.getProductSizeSpecification(),
                        products.getAmount(itemSpecification), this);
            }

            items.add(item);
        }
    }

    @Nullable
    private StoreSpecificationEntity getOrCreateStoreSpecificationEntity(SetPredicate<DepartmentEntity> storePredicate) {

        if (storePredicate.isAlwaysTrue()) {
            return null;
        }

        LoadedStoreSpecificationEntityDao storeSpecificationEntityDao = RestoServiceLocator.get(LoadedStoreSpecificationEntityDao.class);

        StoreSpecificationEntity storeSpecificationEntity = storeSpecificationEntityDao.getEntityByStoreSetPredicate(storePredicate);
        if (storeSpecificationEntity == null) {
            storeSpecificationEntity = new StoreSpecificationEntity(storePredicate);
            storeSpecificationEntity.save();
        }

        return storeSpecificationEntity;
    }

    @Override
    public Product getKey() {
        return product;
    }

    public Product getProduct() {
        return product;
    }

    @Deprecated
    @org.jetbrains.annotations.NotNull
    public AmountMap<Product, BigDecimal> getProductsMapFor(@Nullable Store store) {
        AmountMap<Product, BigDecimal> r = AmountMap.newInstance();

        for (PreparedAssemblyChartItem item : items) {
            if (item.isSatisfiedBy(store)) {
                r.add(item.getProduct(), item.getAmount());
            }
        }

        return r;
    }

    @Deprecated
    @org.jetbrains.annotations.NotNull
    public AmountMap<Product, BigDecimal> getProductsMapFor(@Nullable Set<DepartmentEntity> departments) {
        AmountMap<Product, BigDecimal> r = AmountMap.newInstance();

        for (PreparedAssemblyChartItem item : items) {
            if (
                    departments == null ||
                            departments.stream().anyMatch(d -> item.getDepartmentPredicate().isSatisfiedBy(d))
                    ) {
                r.add(item.getProduct(), item.getAmount());
            }
        }

        return r;
    }

    // Keys by full specification (product, size, store predicate) without filtering. build() of
    // charts that use this product as a component reads it.
    public AmountMap<AssemblyChartItemSpecification, BigDecimal> getItemAmountsMap() {
        AmountMap<AssemblyChartItemSpecification, BigDecimal> r = AmountMap.newInstance();

        for (PreparedAssemblyChartItem item : items) {
            r.add(item.getSpecification(), item.getAmount());
        }

        return r;
    }

    @org.jetbrains.annotations.NotNull
    public ProductsMap getProductsMap(@Nullable Store store) {
        ProductsMap.Mode mode = ProductsMap.Mode.byStrategies(getWriteoffStrategyFor(store), getProductSizeAssemblyStrategy());
        ProductsMap productsMap = new ProductsMap(DecimalVectorSpace.DECIMALS, mode);

        for (PreparedAssemblyChartItem item : items) {
            if (item.isSatisfiedBy(store)) {
                if (item.getProductSizeSpecification() == null) {
                    productsMap.getCommon().add(item.getProduct(), item.getAmount());
                } else {
                    productsMap.getSpecific()
                            .computeIfAbsent(item.getProductSizeSpecification(), ps -> productsMap.newAmountMap())
                            .add(item.getProduct(), item.getAmount());
                }
            }
        }

        return productsMap;
    }

    public void setWriteoffStrategy(@Nullable ProductWriteoffStrategy writeoffStrategy) {
        this.writeoffStrategy = writeoffStrategy;
    }

    @org.jetbrains.annotations.NotNull
    public ProductSizeAssemblyStrategy getProductSizeAssemblyStrategy() {
        return productSizeAssemblyStrategy;
    }

    public void setProductSizeAssemblyStrategy(@org.jetbrains.annotations.NotNull ProductSizeAssemblyStrategy productSizeAssemblyStrategy) {
        this.productSizeAssemblyStrategy = productSizeAssemblyStrategy;
    }

    // Returns the live list, so changes made through it alter the entity.
    public List<PreparedAssemblyChartItem> getItems() {
        return items;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<PreparedAssemblyChartItem> getItemsForDepartment(@Nullable DepartmentEntity department) {
        Collection<PreparedAssemblyChartItem> items;
        if (department == null) {
            items = getItems();
        } else {
            items = getItems().stream().filter(item -> item.getDepartmentPredicate().isSatisfiedBy(department))
                    .collect(Collectors.toList());
        }

        return items;
    }
}
