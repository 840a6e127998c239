/*
 * Groups OLAP report rows by the discounts or surcharges applied to each sold item, turning one
 * item row into one row per discount. processCriteriaResult reads the item id from the row and
 * looks up that item's discounts in a multimap, which is loaded once per report through a loader
 * kept in the report builder's context. It packs a per-discount result and the total sum into a
 * DiscountSums value. preprocess then expands every row holding a DiscountSums into one row per
 * discount, splitting configured numeric aggregates across the discounts. The setters must be
 * called before the report runs.
 */
package resto.back.reports.olap.custom.discounts;

import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.property.AbstractPropertyFieldStrategy;
import resto.back.reports.olap.engine.impl.property.PropertyField;
import resto.db.Guid;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.TypedProjection;
import resto.front.order.discount.ItemSaleEventDiscount;
import resto.index.ComparableMap;
import resto.utils.ColumnType;
import resto.utils.DecimalUtils;
import resto.utils.math.BigDecimalMathStrategy;
import resto.utils.math.MathStrategy;

/**
 * Группировка по скидке или надбавке.
 * К полям стратегии применяются все поля, которые имеют агрегационные стратегии масштабирования значений
 *
 */
public class ItemSaleEventDiscountTypeStrategy extends AbstractPropertyFieldStrategy<Guid, Comparable<?>, PropertyField> implements FieldGroupStrategy<Guid, Comparable<?>>
{
    /**
     * The loader is stored under this key inside the context map obtained with CONTEXT_KEY, so
     * getAllDiscounts and getItemSaleEventDiscountLoader always find and reuse the same instance.
     */
    private static final Object CONTEXT_KEY_ISE_DISCOUNTS = ItemSaleEventDiscountLoader.class;
    /**
     * Every instance of this class uses the same key, so all of them in one report share one
     * context map and one loader.
     */
    private static final Object CONTEXT_KEY = ItemSaleEventDiscountTypeStrategy.class;
    /**
     * Canonical ids of aggregation fields whose values are split across discounts in proportion to
     * each discount's sum; ids in excludeValueScalingStrategyIds are taken out of this set.
     */
    private Set<String> valueScalingStrategyIds;
    private Set<String> excludeValueScalingStrategyIds;
    /**
     * Gives the group value shown for one discount; it is called with null for an item that has no
     * discounts.
     */
    private Function<ItemSaleEventDiscount, Comparable> discountResultFunction;
    /**
     * Aggregation fields listed here get their value for a split row straight from the function,
     * called with the field and the discount, instead of by proportional scaling.
     */
    private LinkedHashMap<String, BiFunction<FieldStrategy, ItemSaleEventDiscount, Comparable>> valueDistributedStrategyIds;

    @Override
    public @Nullable TypedProjection<Guid> getProjection(ReportBuilder reportBuilder)
    {
        // The grouped value is the item sale event id, which processCriteriaResult reads back
        // through the same projection.
        return getProperty().typedGroupValue();
    }

    @Nullable
    @Override
    public Comparable<?> processCriteriaResult(ReportBuilder reportBuilder, CriteriaResult criteriaResult)
    {
        // Все скидки для каждой позиции
        Multimap<Guid, ItemSaleEventDiscount> discountsByIse = getAllDiscounts(reportBuilder);

        // Id позиции
        Guid iseId = Objects.requireNonNull(criteriaResult.get(reportBuilder.getProjectionForFieldStrategy(this)));

        // Все скидки для позиции
        Map<ItemSaleEventDiscount, BigDecimal> itemDiscount = discountsByIse.get(iseId).stream()
                // Собираем скидки и их суммы в Map
                .collect(Collectors.toMap(Function.identity(), discount -> discount.isDiscount() ? discount.getDiscountSum() : discount.getIncreaseSum()));

        // У позиции нет скидок
        if (itemDiscount.isEmpty()) {
            // An item without discounts gets a plain value rather than a DiscountSums, so
            // preprocess copies its row unchanged.
            return getDiscountResultFunction().apply(null);
        }

        // Сумма всех скидок на позицию
        BigDecimal totalSum = itemDiscount.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);

        // The total is stored because preprocess uses it as the denominator when it splits
        // aggregate values.
        DiscountSums discountSums = new DiscountSums(iseId, totalSum);

        // Результат для каждой скидки
        for (ItemSaleEventDiscount d : itemDiscount.keySet()) {
            // These per-discount values are what preprocess puts into the split rows in place of
            // the DiscountSums.
            discountSums.getMap().put(d, getDiscountResultFunction().apply(d));
        }
        return discountSums;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void preprocess(ReportBuilder reportBuilder, Collection<Map<FieldStrategy, Comparable>> primaryData)
    {
        // Set once any row has been split; primaryData is replaced only in that case.
        boolean modified = false; // true - данные по скидкам модифицированы

        Collection<Map<FieldStrategy, Comparable>> modifiedData = new ArrayList<>();

        // Стратегии группировки по скидкам, значения которых разбиваются по отдельным скидкам
        Iterable<FieldGroupStrategy> splittingDiscountStrategies =
                Iterables.filter(reportBuilder.getFieldGroupStrategies(),
                        fieldGroupStrategy ->
                                fieldGroupStrategy instanceof ItemSaleEventDiscountTypeStrategy);

        // Kept in a list so it is filtered once, before the row loop.
        Collection<FieldStrategy> distributedAggregationStrategies = reportBuilder.getFieldAggregationStrategies()
                .stream()
                .filter(strategy -> valueDistributedStrategyIds.containsKey(strategy.getCanonicalId()))
                .collect(Collectors.toList());

        // Guava's difference is a view: the scaling ids minus the excluded ids.
        Set<String> scalingStrategyIds = Sets.difference(valueScalingStrategyIds, excludeValueScalingStrategyIds);

        // Выполняем разбиение скидок для позиции
        for (Map<FieldStrategy, Comparable> dataRow : primaryData) {

            Object rowFieldValue = dataRow.get(this);

            // Rows whose value for this strategy is not a DiscountSums, such as rows for items
            // without discounts, pass through as they are.
            if (!(rowFieldValue instanceof DiscountSums))
            {
                modifiedData.add(dataRow);
                continue;
            }
            DiscountSums itemDiscounts = (DiscountSums) rowFieldValue; // все скидки, которые применились к позиции

            // Running sum of the discounts handled so far for this row; scaled values come from
            // this cumulative sum and not from each discount alone.
            BigDecimal incrementalDiscountSum = BigDecimal.ZERO; // текущая обработанная сумма всех скидок
            Map<FieldStrategy, BigDecimal> incrementalSums = new HashMap<>(); // значения агрегационных стратегий с учетом скидки

            // Only non-zero BigDecimal values of scaling fields get an entry here; every other
            // value is copied unchanged into each split row.
            if (valueScalingStrategyIds != null)
            {
                for (Map.Entry<FieldStrategy, Comparable> dataRowEntry : dataRow.entrySet())
                {
                    String strategyId = dataRowEntry.getKey().getCanonicalId();
                    Comparable value = dataRowEntry.getValue();
                    if (scalingStrategyIds.contains(strategyId) && value instanceof BigDecimal && !DecimalUtils.isZero((BigDecimal) value))
                    {
                        incrementalSums.put(dataRowEntry.getKey(), BigDecimal.ZERO);
                    }
                }
            }

            for (ItemSaleEventDiscount discount : itemDiscounts.getMap().keySet())
            {
                // Each discount starts from a full copy of the original row, so fields that are
                // neither split nor scaled repeat in every split row.
                Map<FieldStrategy, Comparable> newRow = new HashMap<>(dataRow);

                // Every strategy of this class in the report, this one included, receives the
                // value for the current discount; a strategy whose map lacks this discount gets
                // null.
                for (FieldGroupStrategy strategy : splittingDiscountStrategies) {
                    Comparable strategyValue = dataRow.get(strategy);
                    if (strategyValue instanceof DiscountSums) {
                        newRow.put(strategy,
                                ((DiscountSums) dataRow.get(strategy)).getMap()
                                        .get(discount)); // для скидки заменяем значение, на значение для искомой скидки
                    } else {
                        newRow.put(strategy, strategyValue); // значение не разбито по скидкам, копируем его
                    }
                }

                for (FieldStrategy strategy : distributedAggregationStrategies)
                {
                    BiFunction<FieldStrategy, ItemSaleEventDiscount, Comparable> f = valueDistributedStrategyIds.get(strategy.getCanonicalId());
                    // Overwrites the copied value with one computed from the field and the current
                    // discount.
                    newRow.put(strategy, f.apply(strategy, discount));
                }

                BigDecimal sum = discount.isDiscount() ? discount.getDiscountSum() : discount.getIncreaseSum(); // текущая скидка

                // Example: an aggregate of 100 with discounts of 10 and 20 has a total of 30. The
                // first step gives 100*10/30 = 33.33 and a share of 33.33. The second gives
                // 100*30/30 = 100 and a share of 100-33.33 = 66.67. Working from cumulative values
                // makes the shares add up exactly to the original, whatever the rounding.
                BigDecimal incrementedDiscountSum = incrementalDiscountSum.add(sum); // накопленная сумма с учетом текущей скидки
                Map<FieldStrategy, BigDecimal> incrementedSums = new HashMap<>();

                for (Map.Entry<FieldStrategy, BigDecimal> scaleEntry : incrementalSums.entrySet())
                {
                    FieldStrategy strategy = scaleEntry.getKey();
                    BigDecimal dataValue = (BigDecimal) dataRow.get(strategy);

                    // If the total discount sum is zero, nothing is added to incrementedSums, so
                    // from the next discount on nothing is scaled and every split row keeps the
                    // original value.
                    if (!DecimalUtils.isNullOrZero(itemDiscounts.getTotalDiscountSum())) { // скидка на позицию есть
                        // Rounding follows the column type, so amounts, percents and money are
                        // divided at their own precision.
                        MathStrategy<BigDecimal> mathStrategy = getMathStrategy(strategy.getColumnType());
                        BigDecimal value = mathStrategy.divide(dataValue.multiply(incrementedDiscountSum), itemDiscounts.getTotalDiscountSum());
                        incrementedSums.put(strategy, value); // накопленное значение для следующей итерации
                        // The current discount's share is the cumulative scaled value minus the
                        // cumulative value from the previous discount.
                        newRow.put(strategy, value.subtract(incrementalSums.get(strategy))); // доля значения, приходящаяся на текущую скидку
                    }
                }
                // Only fields scaled in this step are carried into the next one.
                incrementalSums = incrementedSums;
                incrementalDiscountSum = incrementedDiscountSum;

                modifiedData.add(newRow);
            }
            modified = true;
        }
        if (modified)
        {
            // The caller's collection is changed in place, so callers that hold primaryData see
            // the split rows.
            primaryData.clear();
            primaryData.addAll(modifiedData);
        }
        // The superclass preprocessing runs on the final data, after the rows have been split.
        super.preprocess(reportBuilder, primaryData);
    }

    /**
     * Looks up or lazily creates the shared loader in the same way as getAllDiscounts, but does
     * not trigger loading.
     */
    protected ItemSaleEventDiscountLoader getItemSaleEventDiscountLoader(@NotNull ReportBuilder reportBuilder)
    {
        Map context = reportBuilder.getContext(CONTEXT_KEY);

        ItemSaleEventDiscountLoader discountLoader = (ItemSaleEventDiscountLoader) context.get(CONTEXT_KEY_ISE_DISCOUNTS);

        if (discountLoader == null)
        {
            discountLoader = new ItemSaleEventDiscountLoader();
            context.put(CONTEXT_KEY_ISE_DISCOUNTS, discountLoader);
        }

        return discountLoader;
    }

    /**
     * AMOUNT columns use the amount strategy, PERCENT columns a BigDecimalMathStrategy constructed
     * with 4, and every other type the money strategy.
     */
    private static MathStrategy<BigDecimal> getMathStrategy(ColumnType columnType)
    {
        switch (columnType) {
            case AMOUNT:
                return DecimalUtils.MATH_AMOUNT_STRATEGY;
            case PERCENT:
                return new BigDecimalMathStrategy(4);
            default:
                return DecimalUtils.MATH_MONEY_STRATEGY;
        }
    }

    public Set<String> getValueScalingStrategyIds()
    {
        return valueScalingStrategyIds;
    }

    public void setValueScalingStrategyIds(Set<String> valueScalingStrategyIds)
    {
        this.valueScalingStrategyIds = valueScalingStrategyIds;
    }

    public Function<ItemSaleEventDiscount, Comparable> getDiscountResultFunction()
    {
        return discountResultFunction;
    }

    public void setDiscountResultFunction(Function<ItemSaleEventDiscount, Comparable> discountResultFunction)
    {
        this.discountResultFunction = discountResultFunction;
    }

    public void setValueDistributedStrategyIds(LinkedHashMap<String, BiFunction<FieldStrategy, ItemSaleEventDiscount, Comparable>> valueDistributedStrategyIds)
    {
        this.valueDistributedStrategyIds = valueDistributedStrategyIds;
    }

    @NotNull
    public Multimap<Guid, ItemSaleEventDiscount> getAllDiscounts(ReportBuilder reportBuilder)
    {
        // The context map is shared by all instances of this class, so the first call in a report
        // creates the loader and later calls reuse it.
        Map context = reportBuilder.getContext(CONTEXT_KEY);

        ItemSaleEventDiscountLoader loader = (ItemSaleEventDiscountLoader) context.get(CONTEXT_KEY_ISE_DISCOUNTS);
        if (loader == null)
        {
            loader = new ItemSaleEventDiscountLoader();
            context.put(CONTEXT_KEY_ISE_DISCOUNTS, loader);
        }

        // Discounts are loaded once per report; later calls return the cached multimap.
        if (!loader.isDiscountsLoaded()) {
            loader.loadDiscounts(reportBuilder);
        }
        return Objects.requireNonNull(loader.getDiscounts());
    }

    public void setExcludeValueScalingStrategyIds(Set<String> excludeValueScalingStrategyIds)
    {
        this.excludeValueScalingStrategyIds = excludeValueScalingStrategyIds;
    }

    public Set<String> getExcludeValueScalingStrategyIds()
    {
        return excludeValueScalingStrategyIds;
    }

    /**
     * Holds every discount applied to one item and their total sum; it is used as a row value
     * until preprocess splits the row.
     */
    protected static final class DiscountSums implements Comparable<DiscountSums>
    {
        @NotNull private final Guid itemSaleEventId;
        @NotNull private BigDecimal totalDiscountSum;
        @NotNull private Map<ItemSaleEventDiscount, Comparable> map;

        public DiscountSums(@NotNull final Guid itemSaleEventId, @NotNull final BigDecimal totalDiscountSum)
        {
            this.map = new ComparableMap();
            this.itemSaleEventId = itemSaleEventId;
            this.totalDiscountSum = totalDiscountSum;
        }

        @NotNull
        public BigDecimal getTotalDiscountSum()
        {
            return this.totalDiscountSum;
        }

        @NotNull
        public Map<ItemSaleEventDiscount, Comparable> getMap()
        {
            return this.map;
        }

        @Override
        public int compareTo(@NotNull DiscountSums o)
        {
            // The argument's id is compared against this one's, so instances sort in descending
            // order of item id.
            return Ordering.natural()
                    .compare(
                            o.itemSaleEventId,
                            itemSaleEventId
                    );
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            final DiscountSums that = (DiscountSums) o;
            // Equality and hashCode look only at the item id; two instances for the same item are
            // equal even if their totals or maps differ.
            return Objects.equals(itemSaleEventId, that.itemSaleEventId);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(itemSaleEventId);
        }
    }
}
