/*
 * When replication exports toward a chain, strips every date-range filter from an OLAP report
 * setting before it is sent; in any other context the setting is left unchanged. Either way the
 * setting replicates.
 */
package resto.back.reports.olap.compatibility;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.impl.filter.FilterDateRangeCriteria;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class DateTypeFilterOlapReportSettingProcessor extends AbstractDataProcessor<OlapReportSetting> {
    public static final String CHANGE_ID = "DateTypeFilterOlapReportSettingProcessor";

    protected DateTypeFilterOlapReportSettingProcessor() {
        super(OlapReportSetting.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final OlapReportSetting reportSetting, final ReplicationContext replicationContext) {
        if(isExportingOnChain(replicationContext)) {
            Map<String, FilterCriteria<?>> filters = reportSetting.getFilters();
            // Removal goes by the criteria's type, not by the key: any entry whose value is a
            // FilterDateRangeCriteria is dropped, whatever filter name it is stored under, and all
            // other filters stay.
            filters.entrySet().removeIf(e -> e.getValue() instanceof FilterDateRangeCriteria);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }
}
