/*
 * Decides whether an OLAP report setting is replicated. When the context says the export is going
 * on the chain, a setting is withheld if any of five survey mark fields appears in its filters,
 * its column grouping or its row grouping. Every other setting, and every setting outside chain
 * export, is replicated. The three places are checked in turn, and the first match returns
 * NOT_REPLICATE.
 */
package resto.back.sales.compatibility;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class SurveyOlapSettingsProcessor extends AbstractDataProcessor<OlapReportSetting> {

    /**
     * These field names are what containsNewFields looks for; a report using any one of them is
     * held back on chain export.
     */
    private static final String AGGREGATED_AVG_MARK_FIELD = "AggregatedAvgMark";
    private static final String AGGREGATED_AVG_OPERATOR_MARK_FIELD = "AggregatedAvgOperatorMark";
    private static final String AGGREGATED_AVG_COURIER_MARK_FIELD = "AggregatedAvgCourierMark";
    private static final String AGGREGATED_AVG_FOOD_MARK_FIELD = "AggregatedAvgFoodMark";
    private static final String HAS_MARK_FIELD = "HasMark";

    /**
     * Binds the processor to OlapReportSetting, the type that processReplicatable receives.
     */
    protected SurveyOlapSettingsProcessor() {
        super(OlapReportSetting.class);
    }

    @Override
    public String getChangeId() {
        return "SurveyOlapSettingsProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting olapReportSetting,
                                                          ReplicationContext replicationContext) {
        final boolean isExportingOnChain = isExportingOnChain(replicationContext);
        // Outside chain export the checks are skipped and the setting always replicates.
        if (isExportingOnChain) {
            final Map<String, FilterCriteria<?>> filters = olapReportSetting.getFilters();
            // Filters are keyed by field name, so only the key set is searched.
            final boolean filtersWithNewFields = containsNewFields(filters.keySet());
            if (filtersWithNewFields)
                return EntityReplicationAction.NOT_REPLICATE;
            // The order of the three checks does not change the outcome, since each match gives
            // the same NOT_REPLICATE.
            final List<String> groupColFields = olapReportSetting.getGroupByColFields();
            final boolean groupByColsWithNewFields = containsNewFields(groupColFields);
            if (groupByColsWithNewFields)
                return EntityReplicationAction.NOT_REPLICATE;
            final List<String> groupRowFields = olapReportSetting.getGroupByRowFields();
            final boolean groupByRowsWithNewFields = containsNewFields(groupRowFields);
            if (groupByRowsWithNewFields)
                return EntityReplicationAction.NOT_REPLICATE;
        }
        return EntityReplicationAction.REPLICATE;
    }

    /**
     * Uses exact, case-sensitive matching through Collection.contains. For example, a row grouping
     * of Department and HasMark returns true, and so does an empty filter map combined with that
     * grouping.
     */
    private static boolean containsNewFields(Collection<String> reportFields) {
        return reportFields.contains(AGGREGATED_AVG_MARK_FIELD)
                || reportFields.contains(AGGREGATED_AVG_OPERATOR_MARK_FIELD)
                || reportFields.contains(AGGREGATED_AVG_COURIER_MARK_FIELD)
                || reportFields.contains(AGGREGATED_AVG_FOOD_MARK_FIELD)
                || reportFields.contains(HAS_MARK_FIELD);
    }
}
