/*
 * Computes, after aggregation, each cell's share of its parent subtotal for a numeric source
 * aggregation. contextPrepare picks the source and stores it in the builder context: either an
 * explicitly configured source, or the nearest numeric aggregation placed before this one.
 * postprocess reads the source back and overwrites this strategy's value in every group row and,
 * when summaries are built, in every summary row. The share is the cell's source subtotal divided
 * by the subtotal one grouping level up, on the row axis or, in transpan mode, on the column axis.
 */
package resto.back.reports.olap.custom.transactions;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.OlapReportData;
import resto.back.reports.olap.engine.OlapReportGroupKey;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.combo.ComboFieldAggregatedFunctionStrategy;
import resto.utils.ColumnType;
import resto.utils.DecimalUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Стратегия, рассчитывающая долю значения в поле источника (суммы или значения в зависимости от группировки)
 */
public class PartOfSummaryStrategy extends ComboFieldAggregatedFunctionStrategy<Object, BigDecimal, BigDecimal> {
    private static final RestoLogger LOG = RestoLogger.getLogger();
    /**
     * Context key under which contextPrepare stores the chosen source for postprocess.
     */
    private static final String SOURCE_STRATEGY_KEY = "sourceStrategy";
    /**
     * Only these column types can serve as an implicitly chosen source; an explicitly configured
     * source is not checked.
     */
    private static final Set<ColumnType> SUPPORTED_SOURCE_COLUMN_TYPES = EnumSet.of(
            ColumnType.AMOUNT,
            ColumnType.MONEY,
            ColumnType.INTEGER);

    /**
     * When true, shares are taken along the column groupings instead of the row groupings.
     */
    private boolean transpanMode = false;

    public PartOfSummaryStrategy() {
        super(null);
    }

    @Override
    public void contextPrepare(ReportBuilder reportBuilder) {
        super.contextPrepare(reportBuilder);
        // The lookup needs the result report's field order, so it runs once per build here, and
        // the stored value may be null.
        reportBuilder.setContextAttribute(this, SOURCE_STRATEGY_KEY, findSourceStrategy(reportBuilder));
    }

    /**
     * Определяет стратегию с числовыми данными для расчета доли
     * @param reportBuilder строитель отчета
     * @return стратегия источника данных
     */
    @Nullable
    private FieldAggregationStrategy findSourceStrategy(ReportBuilder reportBuilder) {
        final Collection<FieldStrategy> sourceStrategies = getSourceStrategies();
        if (sourceStrategies != null && !sourceStrategies.isEmpty()) {
            // An explicitly configured source must be a single strategy; getOnlyElement throws
            // IllegalArgumentException if there are several.
            return (FieldAggregationStrategy) Iterables.getOnlyElement(sourceStrategies);
        } else {
            // The index is -1 when this strategy is not among the result fields; with 0 or -1
            // there is no preceding field, and null is returned.
            final int myIndex = reportBuilder.getResultReport().getAggregationFields().indexOf(getCanonicalId());
            if (myIndex > 0) {
                // previous() starts at the field just before this one; for example, with fields
                // [A, B, share] and index 2 it checks B, then A.
                final ListIterator<String> iterator = reportBuilder.getResultReport().getAggregationFields().listIterator(myIndex);
                while (iterator.hasPrevious()) {
                    final String strategyId = iterator.previous();
                    final FieldAggregationStrategy strategy = reportBuilder.getFieldAggregationStrategies().stream()
                            .filter(s -> Objects.equals(s.getCanonicalId(), strategyId))
                            .findFirst()
                            .orElse(null);
                    // Ids with no matching strategy or with an unsupported type are skipped, so
                    // the nearest supported field wins.
                    if (strategy != null && SUPPORTED_SOURCE_COLUMN_TYPES.contains(strategy.getColumnType())) {
                        LOG.debug.format("Choosing source strategy for %s: %s from %s",
                                getCanonicalId(),
                                strategy.getCanonicalId(),
                                reportBuilder.getFieldAggregationStrategies().stream()
                                        .map(s -> s.getCanonicalId())
                                        .collect(Collectors.joining(", ")));
                        return strategy;
                    }
                }
            }
        }
        return null;

    }

    /**
     * No work before aggregation: the share needs the finished summaries.
     */
    @Override
    public void preprocess(ReportBuilder reportBuilder, Collection<Map<FieldStrategy, Comparable>> primaryData) {
        // nop
    }

    @Override
    public void postprocess(ReportBuilder reportBuilder, OlapReportData processingData) {
        final FieldAggregationStrategy sourceStrategy =
                (FieldAggregationStrategy) reportBuilder.getContextAttribute(this, SOURCE_STRATEGY_KEY);

        for (OlapReportGroupKey groupKey : processingData.groupKeySet()) {
            final Multimap<FieldAggregationStrategy, Comparable> data = processingData.getData(groupKey);
            // replaceValues drops any value aggregated for this strategy and keeps only the
            // computed share, which may be null.
            data.replaceValues(this, Collections.singleton(calculateValue(reportBuilder, processingData, sourceStrategy, groupKey)));
        }

        // Summary rows exist only when the builder builds them.
        if (reportBuilder.isBuildSummary()) {
            for (OlapReportGroupKey summaryKey : processingData.summaryKeySet()) {
                final Multimap<FieldAggregationStrategy, Comparable> data = processingData.getSummary(summaryKey);
                data.replaceValues(this, Collections.singleton(calculateValue(reportBuilder, processingData, sourceStrategy, summaryKey)));
            }
        }
    }

    @Nullable
    private BigDecimal calculateValue(@NotNull ReportBuilder reportBuilder, @NotNull OlapReportData processingData,
                                      FieldAggregationStrategy sourceStrategy, @NotNull OlapReportGroupKey groupKey) {
        // An empty key is the grand total, whose share of itself is 1.
        if (groupKey.getKeyItems().isEmpty()) {
            // общий итог
            return BigDecimal.ONE;
        }

        // The cell's source value is read from the summary with the same key items; if that holds
        // nothing, the share is null.
        final Collection<Comparable> sourceSummary = processingData.getSummary(
                processingData.newKey(groupKey.getKeyItems())
        ).get(sourceStrategy);
        BigDecimal cellValue = sourceSummary.isEmpty() ? null : getSummaryValue(sourceSummary);

        if (cellValue != null) {
            final List<FieldGroupStrategy> fieldGroupStrategies = transpanMode ?
                    reportBuilder.getFieldGroupByColsStrategies() :
                    reportBuilder.getFieldGroupByRowsStrategies();
            // Reversed so that the innermost grouping is tried first; the first one present in the
            // key is removed to form the parent key.
            for (FieldGroupStrategy groupStrategy : Lists.reverse(fieldGroupStrategies)) {
                if (groupKey.getKeyItems().containsKey(groupStrategy)) {
                    final Map<FieldGroupStrategy, Comparable> summaryGroupKey = new HashMap<>(groupKey.getKeyItems());
                    summaryGroupKey.remove(groupStrategy);
                    final Collection<Comparable> summaryValues =
                            processingData.getSummary(processingData.newKey(summaryGroupKey)).get(sourceStrategy);
                    // The parent summary must hold exactly one value; getOnlyElement throws on an
                    // empty or a larger collection.
                    BigDecimal summary = getSummaryValue(summaryValues);
                    // For example, a cell of 25 under a parent of 200 gives 0.1250 (four decimals,
                    // half-up); a null or zero parent gives null instead of a division error.
                    return DecimalUtils.isNullOrZero(summary) ? null : cellValue.divide(summary, 4, BigDecimal.ROUND_HALF_UP);
                }
            }
        }
        // Reached when the cell has no source value or when no grouping of the chosen axis is in
        // the key.
        return null;
    }

    @Nullable
    private static BigDecimal getSummaryValue(Collection<Comparable> sourceSummary) {
        // The single value is cast to Number, so the source must produce numeric values.
        return DecimalUtils.numberToBigDecimal((Number) Iterables.getOnlyElement(sourceSummary));
    }

    public boolean isTranspanMode() {
        return transpanMode;
    }

    public void setTranspanMode(boolean transpanMode) {
        this.transpanMode = transpanMode;
    }
}
