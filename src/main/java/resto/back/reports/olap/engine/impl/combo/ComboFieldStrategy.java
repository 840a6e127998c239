/*
 * Base of strategies whose row value is combined from the values of other strategies, the
 * sources, each under its parameter name. The strategy has no projection of its own: contextPrepare
 * adds every grouping or aggregation source that the builder lacks, so the sources are queried
 * and their values stay available in the rows and cells. processCriteriaResult reads each
 * source's value from the fetched row into a comparable map by parameter name and passes the map to
 * the read function; without a read function the map itself is the row value, as the group
 * aggregations of the combo fields collapse it.
 */
package resto.back.reports.olap.engine.impl.combo;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.Field;
import resto.back.reports.olap.engine.FieldAggregationStrategy;
import resto.back.reports.olap.engine.FieldGroupStrategy;
import resto.back.reports.olap.engine.FieldStrategy;
import resto.back.reports.olap.engine.ReportBuilder;
import resto.back.reports.olap.engine.impl.AbstractFieldStrategy;
import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.TypedProjection;
import resto.index.ComparableMap;

/**
 * Стратегия поля, значение которого составляется из значений исходных стратегий.
 */
public abstract class ComboFieldStrategy<TProj, TDBResult extends Comparable<TDBResult>>
        extends AbstractFieldStrategy<Map<String, TProj>, TDBResult, Field> {

    /**
     * Исходные стратегии по именам параметров.
     */
    private Map<String, FieldStrategy> sourceStrategiesMap = new LinkedHashMap<>();

    @NotNull
    public Map<String, FieldStrategy> getSourceStrategiesMap() {
        return sourceStrategiesMap;
    }

    public void setSourceStrategiesMap(Map<String, FieldStrategy> sourceStrategiesMap) {
        this.sourceStrategiesMap = sourceStrategiesMap != null ? new LinkedHashMap<>(sourceStrategiesMap) : new LinkedHashMap<>();
    }

    @NotNull
    public Collection<FieldStrategy> getSourceStrategies() {
        return sourceStrategiesMap.values();
    }

    @Override
    public void contextPrepare(ReportBuilder reportBuilder) {
        super.contextPrepare(reportBuilder);
        for (FieldStrategy source : sourceStrategiesMap.values()) {
            if (source instanceof FieldGroupStrategy) {
                if (!reportBuilder.getFieldGroupStrategies().contains(source)) {
                    reportBuilder.getFieldGroupStrategies().add((FieldGroupStrategy) source);
                    source.contextPrepare(reportBuilder);
                }
            } else if (source instanceof FieldAggregationStrategy) {
                if (!reportBuilder.getFieldAggregationStrategies().contains(source)) {
                    reportBuilder.getFieldAggregationStrategies().add((FieldAggregationStrategy) source);
                    source.contextPrepare(reportBuilder);
                }
            }
        }
    }

    /**
     * Своей проекции нет: значения читаются по проекциям исходных стратегий.
     */
    @Override
    public TypedProjection<Map<String, TProj>> getProjection(ReportBuilder reportBuilder) {
        return null;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public TDBResult processCriteriaResult(ReportBuilder reportBuilder, CriteriaResult criteriaResult) {
        Map<String, TProj> values = new ComparableMap();
        for (Map.Entry<String, FieldStrategy> entry : sourceStrategiesMap.entrySet()) {
            values.put(entry.getKey(), (TProj) entry.getValue().processCriteriaResult(reportBuilder, criteriaResult));
        }
        Function<Map<String, TProj>, TDBResult> readFunction = getReadFunction();
        return readFunction != null ? readFunction.apply(values) : (TDBResult) values;
    }
}
