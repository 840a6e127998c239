/*
 * Describes how a product is assembled from ingredient items, with the amount of output produced,
 * a write-off strategy and an optional store specification for direct write-off. Before
 * persistence, beforeSave normalizes the entity: it forces ASSEMBLE write-off where needed,
 * reassigns item ids outside DB mode and rounds the output amount. The output weight comes from
 * getFullOut, which can recurse into the charts of nested products through AssemblyChartTable. The
 * write-off strategy for a particular store or department comes from the static compute methods,
 * which combine the base strategy with the direct-write-off specification. getProductsMap turns
 * the items into common and per-size ingredient amounts.
 */
package resto.back.store;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.back.store.recompute.ProductSizeAssemblyStrategy;
import resto.back.store.recompute.ProductsMap;
import resto.back.timetable.TimeTable;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.db.Guid;
import resto.db.OrderedHibernateEntity;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.Property;
import resto.franchise.FranchiseReplicatableEntity;
import resto.utils.DecimalUtils;
import resto.utils.DecimalVectorSpace;
import resto.utils.Exceptions;
import resto.utils.collect.AmountMap;
import resto.utils.collect.CollectionsUtil;
import resto.utils.math.MathStrategy;
import resto.validate.ValidationInfo;

/**
 * Описание сборки
 */
@Entity
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@Access(AccessType.FIELD)
@TableIndexes(
        @TableIndex(columnNames = {"product", "dateFrom"}, clustered = true)
)
public class AssemblyChart extends AbstractProductChart<AssemblyChartItem>
        implements CachedEntityWithItems, FranchiseReplicatableEntity, WithSavedImage {

    // The string is the name of the outputComment field below, so the two must be kept in step.
    public static final Property<String> OUTPUT_COMMENT = new Property<>("outputComment");

    // The string is the name of the picture field below, so the two must be kept in step.
    public static final Property<SavedImageInfo> PICTURE = new Property<>("picture");

    /** Количество выходного полуфабриката */
    @NotNull
    @DefaultNumber(1)
    @org.jetbrains.annotations.NotNull
    private BigDecimal assembledAmount = BigDecimal.ONE;

    /**
     * Стратегия списанья продукта при отгрузке в заказе.
     */
    private ProductWriteoffStrategy writeoffStrategy;

    /**
     * Спецификация для направленного списанья на склад/отдел {@link StoreSpecification}.
     */
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "AssemblyChart"),
                    @Parameter(name = "fieldName", value = "directWriteoffStoreSpecification")
            })
    @DefaultNull
    private StoreSpecification directWriteoffStoreSpecification;

    // Passed with the write-off strategy to ProductsMap.Mode.byStrategies in getProductsMap. The
    // public constructors always set it, with COMMON as the default; only the protected no-arg
    // constructor leaves it null.
    @NotNull
    @org.jetbrains.annotations.NotNull
    private ProductSizeAssemblyStrategy productSizeAssemblyStrategy;

    /**
     * Возможность обращения 7.0 к версии, добавленной в тек. версии -
     * определяется значением данного поля.
     *
     * См. также {@link #productSizeAssemblyStrategy}.
     */
    @NotNull
    @Column(length = 10)
    @Enumerated(EnumType.STRING)
    @org.jetbrains.annotations.NotNull
    private AssemblyChartVersionCompatibility versionCompatibility;

    // Because of cascade ALL plus DELETE_ORPHAN, removing an item from this list deletes that item
    // on save. The list is loaded eagerly and ordered by SortWeightComparator. The public
    // constructors start it empty, the no-arg constructor leaves it null, and getModifiableItems
    // hands this same list to the base class.
    @NotNull
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, mappedBy = "assemblyChart")
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type = SortType.COMPARATOR, comparator = OrderedHibernateEntity.SortWeightComparator.class)
    @org.jetbrains.annotations.NotNull
    protected List<AssemblyChartItem> items;

    /**
     * Технологическое описание
     */
    @Type(type = "text")
    @DefaultString("")
    private String technologyDescription;

    /**
     * Описание
     */
    @Column(length = 2000)
    @DefaultString("")
    private String description;

    /**
     * Описание внешнего вида
     */
    @Column(length = 2000)
    @DefaultString("")
    private String appearance;

    /**
     * Описание органолептики
     */
    @Column(length = 2000)
    @DefaultString("")
    private String organoleptic;

    @Column(length = 2000)
    @DefaultString("")
    private String outputComment;

    /**
     * Картинка
     */
    @Embedded
    @AttributeOverrides(value = {
            @AttributeOverride(name = "imageId", column = @Column(name = "picture"))
    })
    private SavedImageInfo picture;

    // Franchise identifiers, serialized under the XML names uniqueId, originalId and masterId
    // rather than the field names.
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @XmlElement(name = "uniqueId")
    private Guid franchiseUniqueId;

    @Deprecated
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @XmlElement(name = "originalId")
    private Guid franchiseOriginalId;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    @XmlElement(name = "masterId")
    private Guid franchiseMasterId;

    // Leaves items, productSizeAssemblyStrategy and versionCompatibility null although they are
    // declared not-null, so an instance built here is usable only after those fields are filled in
    // from outside. assembledAmount still starts at one.
    @ConstructorWithoutArgs(publicInSharp = true)
    protected AssemblyChart() {
        this.productSizeAssemblyStrategy = null;
        this.versionCompatibility = null;
    }

    // Creates a chart with no items, the COMMON size strategy and V_7_0 compatibility.
    public AssemblyChart(Date applyingDate, Product product) {
        super(applyingDate, product);
        this.items = new ArrayList<>();
        this.productSizeAssemblyStrategy = ProductSizeAssemblyStrategy.COMMON;
        this.versionCompatibility = AssemblyChartVersionCompatibility.V_7_0;
    }

    // Same defaults as the other public constructor, except that the caller supplies the id and
    // the size strategy.
    public AssemblyChart(Guid id, Date applyingDate, Product product,
                         @org.jetbrains.annotations.NotNull ProductSizeAssemblyStrategy productSizeAssemblyStrategy) {
        super(id, applyingDate, product);
        this.items = new ArrayList<>();
        this.productSizeAssemblyStrategy = productSizeAssemblyStrategy;
        this.versionCompatibility = AssemblyChartVersionCompatibility.V_7_0;
    }

    public int getItemsCount() {
        // Reads the items field directly rather than going through getItems().
        return CollectionsUtil.tryGetSize(items);
    }

    @Override
    public void beforeSave() {
        // Base-class preparation runs first; the write-off adjustments that follow depend on the
        // product and specification already set.
        super.beforeSave();
        description = HibernateUtil.trimComment(description);
        if (directWriteoffStoreSpecification != null) {
            // A specification whose predicate is always true leaves the strategy untouched. Any
            // narrower one forces ASSEMBLE, because computeDirectWriteoffStoreSpecification
            // ignores the specification entirely while the base strategy is DIRECT.
            if (!directWriteoffStoreSpecification.getPredicate().isAlwaysTrue()) {
                // при заданном направленном списании выбираем списание сборкой
                writeoffStrategy = ProductWriteoffStrategy.ASSEMBLE;
            }
        }
        // Runs after the specification check, so for service and rate products ASSEMBLE is always
        // the result, whatever was set before.
        if (product.getType() == ProductType.SERVICE || product.getType() == ProductType.RATE) {
            writeoffStrategy = ProductWriteoffStrategy.ASSEMBLE;
        }
        for (AssemblyChartItem item : getItems()) {
            if (!RestoServiceLocator.DB_MODE) {
                // вне режима БД всегда генерируем новые гуиды
                item.setId(Guid.next());
            }
            // Each item is prepared only after its id is assigned, so its own save logic sees the
            // final id.
            item.beforeSave();
        }
        // Rounding comes last using the assembly-chart math strategy.
        assembledAmount = DecimalUtils.MATH_ASSEMBLY_CHART_STRATEGY.round(assembledAmount);
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        super.validate(info);

        // Goes through the getter, so a null field counts as one and passes. The message, however,
        // prints the raw field value.
        if (getAssembledAmount().signum() <= 0) {
            info.error("Illegal value for field assembledAmount: " + assembledAmount, null);
        }
    }

    /**
     * Количество выходного полуфабриката, в единицах измерения полуфабриката
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getAssembledAmount() {
        // Falls back to one whenever the field is null, so callers never receive null.
        return assembledAmount != null ? assembledAmount : BigDecimal.ONE;
    }

    /**
     * Задание выходного количества (больше нуля)
     */
    public void setAssembledAmount(@org.jetbrains.annotations.NotNull BigDecimal assembledAmount) {
        // Zero and negative amounts are rejected immediately with an exception; validate reports
        // the same condition for values that reach the field some other way.
        if (assembledAmount.signum() <= 0) {
            throw Exceptions.illegalArgument("assembled amount must be positive: %s", assembledAmount);
        }
        this.assembledAmount = assembledAmount;
    }

    @org.jetbrains.annotations.NotNull
    public Collection<AssemblyChartItem> getItemsForDepartmentOrBaseItems(@Nullable DepartmentEntity department) {
        // Returns a new list holding the items whose department predicate accepts the argument.
        // Whether a null department matches is decided entirely by each item's predicate.
        return getItems().stream()
                .filter(item -> item.getDepartmentPredicate().isSatisfiedBy(department))
                .collect(Collectors.toList());
    }

    /**
     * Количество полученного выходного полуфабриката, с учетом всех вложенных полуфабрикатов
     * для конкретного подразделения
     */
    public BigDecimal getFullOut(@org.jetbrains.annotations.NotNull DepartmentEntity department, Date date) {
        // When the product calculates its unit weight, the output is the sum over the department's
        // items of amountOut times a weight. For example, items with amountOut 0.2 and 0.5 at unit
        // weights 2 and 1 give 0.4 + 0.5 = 0.9. Otherwise the output is assembledAmount times the
        // product's unit weight.
        if (product.isCalculateUnitWeight()) {
            Collection<AssemblyChartItem> chartItems = getItemsForDepartmentOrBaseItems(department);
            BigDecimal fullOut = BigDecimal.ZERO;
            for (AssemblyChartItem item : chartItems) {
                if (item.product.isCalculateUnitWeight()) {
                    // An item whose product also calculates its unit weight uses that product's
                    // chart for the same date, recursing into its full output for the same
                    // department. If no chart exists, it falls back to the product's own unit
                    // weight.
                    AssemblyChart chart = AssemblyChartTable.getInstance().getChart(item.product, date);
                    fullOut = chart == null
                            ? fullOut.add(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(item.getAmountOut(), item.getProduct().getUnitWeight()))
                            : fullOut.add(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(item.getAmountOut(),
                                    chart.getFullOut(department, date).divide(chart.getAssembledAmount(), MathContext.DECIMAL128)));
                } else {
                    fullOut = fullOut.add(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(item.getAmountOut(), item.getProduct().getUnitWeight()));
                }
            }
            return fullOut;
        } else {
            return DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(getAssembledAmount(), product.getUnitWeight());
        }
    }

    public BigDecimal getFullOutByAssembledAmount() {
        // For example, assembledAmount 2 at unit weight 0.5 gives 1, whatever the items are.
        return DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(getAssembledAmount(), product.getUnitWeight());
    }

    public BigDecimal getFullOut() {
        // Unlike the department overload, this sums every item regardless of department predicate
        // and never looks up nested charts; each item contributes amountOut times its product's
        // unit weight.
        if (product.isCalculateUnitWeight()) {
            BigDecimal fullOut = BigDecimal.ZERO;
            for (AssemblyChartItem item : getItems()) {
                fullOut = fullOut.add(DecimalUtils.MATH_AMOUNT_STRATEGY.multiply(item.getAmountOut(), item.getProduct().getUnitWeight()));
            }

            return fullOut;
        } else {
            return getFullOutByAssembledAmount();
        }
    }

    /**
     * Стратегия списанья продукта при отгрузке в заказе.
     */
    @org.jetbrains.annotations.NotNull
    public ProductWriteoffStrategy getWriteoffStrategyFor(@Nullable Store store) {
        // Delegates to the static resolver with this chart's raw strategy and specification; a
        // null store is passed through to the specification's isSatisfiedBy.
        return computeWriteoffStrategyFor(
                store, writeoffStrategy, directWriteoffStoreSpecification);
    }

    /**
     * Стратегия списанья продукта при отгрузке в заказе.
     */
    @org.jetbrains.annotations.NotNull
    public ProductWriteoffStrategy getWriteoffStrategyFor(@Nullable DepartmentEntity department) {
        return computeWriteoffStrategyFor(
                department, writeoffStrategy, directWriteoffStoreSpecification);
    }

    /**
     * Стратегия списанья продукта независимо от опорной точки в заказе.
     * То есть - не принимает во внимание наличие/отсутствие направленного списанья.
     *
     * Подробнее - см. {@link #getWriteoffStrategyFor(resto.back.store.Store)} и
     * {@link #getWriteoffStrategyFor(resto.chain.corporation.DepartmentEntity)}.
     */
    @org.jetbrains.annotations.NotNull
    public ProductWriteoffStrategy getWriteoffStrategy() {
        // Gives DEFAULT when nothing is set and ignores the direct-write-off specification; the
        // per-store and per-department overloads are the ones that yield DIRECT or ASSEMBLE.
        ProductWriteoffStrategy strategy = writeoffStrategy != null ? writeoffStrategy : ProductWriteoffStrategy.DEFAULT;
        return strategy;
    }

    public void setWriteoffStrategy(@Nullable ProductWriteoffStrategy writeoffStrategy) {
        this.writeoffStrategy = writeoffStrategy;
    }

    @Nullable
    public StoreSpecification getDirectWriteoffStoreSpecification() {
        return directWriteoffStoreSpecification;
    }

    public void setDirectWriteoffStoreSpecification(@Nullable final StoreSpecification directWriteoffStoreSpecification) {
        this.directWriteoffStoreSpecification = directWriteoffStoreSpecification;
    }

    @Override
    public AssemblyChartItem addItem(Product productArg, BigDecimal amount) {
        // Uses a fresh random id and the default product size, so the new item falls into the
        // common bucket of getProductsMap only if that constant is null.
        return addItem(Guid.next(), productArg, ProductSizeConstants.DEFAULT_PRODUCT_SIZE, amount);
    }

    public AssemblyChartItem addItem(@org.jetbrains.annotations.NotNull Guid id,
                                     @org.jetbrains.annotations.NotNull Product productArg,
                                     @Nullable ProductSize productSizeSpecification,
                                     @org.jetbrains.annotations.NotNull BigDecimal amount) {
        // The same amount fills all three amount arguments. The current item count is passed in
        // the slot after them, so successive additions pass 0, 1, 2 and so on.
        AssemblyChartItem item = new AssemblyChartItem(id, productArg, productSizeSpecification,
                amount, amount, amount, getItems().size(), BigDecimal.ZERO, null);
        // The base-class addItem does the actual insertion, and getModifiableItems makes it reach
        // this chart's items list.
        addItem(item);
        return item;
    }

    @Override
    protected List<AssemblyChartItem> getModifiableItems() {
        return items;
    }

    public String getOutputComment() {
        return outputComment;
    }

    public void setOutputComment(String outputComment) {
        this.outputComment = outputComment;
    }

    /** Возвращает состав данной сборки для отдела */
    public ProductsMap getProductsMap(@Nullable DepartmentEntity department) {
        // With a department, the strategy comes from the direct-write-off resolution for that
        // department. With null, the raw base strategy (or DEFAULT) is used instead.
        ProductsMap.Mode mode = ProductsMap.Mode
                .byStrategies(department == null ? getWriteoffStrategy() : getWriteoffStrategyFor(department),
                        getProductSizeAssemblyStrategy());

        ProductsMap map = new ProductsMap(DecimalVectorSpace.DECIMALS, mode);
        // A null department includes every item; otherwise the item's department predicate filters
        // it. Amounts come from amountIn.
        for (AssemblyChartItem item : items) {
            if (department == null ||
                    item.getDepartmentPredicate().isSatisfiedBy(department)) {
                ProductSize productSizeSpecification = item.getProductSizeSpecification();
                // Items without a size specification go to the common map. Sized items go to a
                // per-size map, created from map.newAmountMap() the first time that size appears.
                if (productSizeSpecification == null) {
                    map.getCommon().add(item.getProduct(), item.getAmountIn());
                } else {
                    map.getSpecific().computeIfAbsent(productSizeSpecification,
                            ps -> map.newAmountMap())
                            .add(item.getProduct(), item.getAmountIn());
                }
            }
        }

        return map;
    }

    // Unlike getProductsMap, a null department is not special-cased here, there is no split by
    // size, and amounts come from getBaseAmount with the given math strategy.
    public AmountMap<Product, BigDecimal> getProductsMapFor(DepartmentEntity department, MathStrategy<BigDecimal> strategy) {
        AmountMap<Product, BigDecimal> result = AmountMap.newInstance();
        for (AssemblyChartItem item : items)
            if(item.getDepartmentPredicate().isSatisfiedBy(department))
                result.add(item.getProduct(), item.getBaseAmount(strategy));
        return result;
    }

    /**
     * Возвращает спецификацию для направленного списания для отдела, по состоянию полей в данном объекте
     */
    @org.jetbrains.annotations.NotNull
    public StoreSpecification getEffectiveDirectWriteoffStoreSpecification() {
        // Uses the raw field, not getWriteoffStrategy(), so an unset strategy follows the
        // specification branch of the resolver.
        return computeDirectWriteoffStoreSpecification(this.writeoffStrategy, this.directWriteoffStoreSpecification);
    }

    /**
     * Возвращает стратегию списанья на складе с учетом спецификации для направленного списания
     */
    @org.jetbrains.annotations.NotNull
    public static ProductWriteoffStrategy computeWriteoffStrategyFor(
            @Nullable Store store,
            @Nullable ProductWriteoffStrategy baseWriteoffStrategy,
            @Nullable StoreSpecification directWriteoffStoreSpecification) {
        // The result is DIRECT exactly when the effective specification accepts the store. For
        // example, base ASSEMBLE with no specification resolves to getNone(), so the result is
        // ASSEMBLE; base DIRECT resolves to getAny(), so the result is DIRECT.
        return computeDirectWriteoffStoreSpecification(baseWriteoffStrategy, directWriteoffStoreSpecification)
                .isSatisfiedBy(store) ?
                ProductWriteoffStrategy.DIRECT : ProductWriteoffStrategy.ASSEMBLE;
    }

    /**
     * Возвращает стратегию списанья для отдела с учетом спецификации для направленного списания
     */
    @org.jetbrains.annotations.NotNull
    public static ProductWriteoffStrategy computeWriteoffStrategyFor(
            @Nullable DepartmentEntity department,
            @Nullable ProductWriteoffStrategy baseWriteoffStrategy,
            @Nullable StoreSpecification directWriteoffStoreSpecification) {
        // Same rule as the store overload, applied to a department.
        return computeDirectWriteoffStoreSpecification(baseWriteoffStrategy, directWriteoffStoreSpecification)
                .isSatisfiedBy(department) ?
                ProductWriteoffStrategy.DIRECT : ProductWriteoffStrategy.ASSEMBLE;
    }

    /**
     * Возвращает спецификацию для направленного списания для отдела
     */
    @org.jetbrains.annotations.NotNull
    public static StoreSpecification computeDirectWriteoffStoreSpecification(
            @Nullable ProductWriteoffStrategy baseWriteoffStrategy,
            @Nullable StoreSpecification directWriteoffStoreSpecification) {
        // A null or DEFAULT base strategy is treated like ASSEMBLE here; only DIRECT bypasses the
        // specification.
        if (baseWriteoffStrategy == ProductWriteoffStrategy.DIRECT) {
            // если списание прямое на "все отделы", то и проверять спецификацию не надо
            return StoreSpecification.getAny();
        }
        // иначе - заданная спецификация, а при её отсутствии - ни один склад
        return directWriteoffStoreSpecification != null ? directWriteoffStoreSpecification : StoreSpecification.getNone();
    }

    @org.jetbrains.annotations.NotNull
    public ProductSizeAssemblyStrategy getProductSizeAssemblyStrategy() {
        return productSizeAssemblyStrategy;
    }

    public void setProductSizeAssemblyStrategy(
            @org.jetbrains.annotations.NotNull ProductSizeAssemblyStrategy productSizeAssemblyStrategy) {
        this.productSizeAssemblyStrategy = productSizeAssemblyStrategy;
    }

    @org.jetbrains.annotations.NotNull
    public AssemblyChartVersionCompatibility getVersionCompatibility() {
        // Null only on an instance from the no-arg constructor that has not yet been filled in.
        return versionCompatibility;
    }

    public void setVersionCompatibility(@org.jetbrains.annotations.NotNull AssemblyChartVersionCompatibility versionCompatibility) {
        this.versionCompatibility = versionCompatibility;
    }

    public String getTechnologyDescription() {
        return technologyDescription;
    }

    public void setTechnologyDescription(String technologyDescription) {
        this.technologyDescription = technologyDescription;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAppearance() {
        return appearance;
    }

    public void setAppearance(String appearance) {
        this.appearance = appearance;
    }

    public String getOrganoleptic() {
        return organoleptic;
    }

    public void setOrganoleptic(String organoleptic) {
        this.organoleptic = organoleptic;
    }

    public SavedImageInfo getPicture() {
        return picture;
    }

    public void setPicture(SavedImageInfo picture) {
        this.picture = picture;
    }

    @Override
    @Nullable
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Deprecated
    @Override
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Override
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    @Override
    @Deprecated
    public boolean isDeleted() {
        // Always reports not deleted, whatever the entity's state.
        return false;
    }

    @Override
    public Set<Guid> getImageIds() {
        // Builds the set from the single picture field, which may be null.
        return SavedImageUtil.makeImageIdSet(picture);
    }
}
