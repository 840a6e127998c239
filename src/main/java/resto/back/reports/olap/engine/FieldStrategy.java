/*
 * A strategy of one report field: how the field takes part in an OLAP report (grouping,
 * aggregation or filtering). It names itself by a canonical id, tells its column type, visibility
 * and tags, may contribute a query projection, reads its value from a fetched row and takes part
 * in every stage of ReportBuilder.build.
 */
package resto.back.reports.olap.engine;

import com.google.common.base.Function;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import resto.db.hibernate.CriteriaResult;
import resto.db.hibernate.TypedProjection;
import resto.utils.ColumnType;

/**
 * Стратегия поля отчета.
 *
 * @param <TProj>   тип значения, прочитанного по проекции
 * @param <TResult> тип значения поля в результатах отчета
 */
public interface FieldStrategy<TProj, TResult extends Comparable> {

    /**
     * Canonical id of a strategy, for turning strategy lists into id lists.
     */
    Function<FieldStrategy, String> STRATEGY_ID_FUNCTION = strategy -> strategy != null ? strategy.getCanonicalId() : null;

    String getId();

    /**
     * Идентификатор поля и идентификатор стратегии через точку.
     */
    String getCanonicalId();

    Field getField();

    ColumnType getColumnType();

    @Nullable
    Class<TResult> getEnumClass();

    FieldVisibility getVisibility();

    String getDescription();

    Set<Tag> getTags();

    /**
     * Caption computed by the strategy itself, or null to take the localized one.
     */
    @Nullable
    String getCalculableCaption();

    @Nullable
    Function<TProj, TResult> getReadFunction();

    /**
     * Проекция, которую стратегия добавляет в запрос, или null, если стратегия ничего не читает из БД.
     */
    @Nullable
    TypedProjection<TProj> getProjection(ReportBuilder reportBuilder);

    @Nullable
    TResult processCriteriaResult(ReportBuilder reportBuilder, CriteriaResult criteriaResult);

    void contextPrepare(ReportBuilder reportBuilder);

    void preprocess(ReportBuilder reportBuilder, Collection<Map<FieldStrategy, Comparable>> primaryData);

    void processFiltered(ReportBuilder reportBuilder, Collection<Map<FieldStrategy, Comparable>> primaryData);

    void postprocess(ReportBuilder reportBuilder, OlapReportData processingData);

    void cleanup(ReportBuilder reportBuilder);

    /**
     * Whether the start-balance report may build this strategy's values from the stored balances.
     * A strategy that says nothing about it is not optimizable.
     */
    default boolean isStartBalanceOptimizable() {
        return false;
    }
}
