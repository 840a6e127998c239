/*
 * Drops stock-type OLAP report settings from chain exports; all other settings go to the base
 * class's handling. The change id names this filter.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.replication.ReplicationContext;

/**
 * Не передаёт настройки складских OLAP-отчётов при экспорте в сети.
 */
public class StockOlapReportTypeCompatibilityFilter extends AbstractDataProcessor<OlapReportSetting> {

    protected StockOlapReportTypeCompatibilityFilter() {
        super(OlapReportSetting.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting entity, ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)
                && entity.getReportType() == OlapReports.STOCK) {
            return EntityReplicationAction.NOT_REPLICATE;
        } else {
            // Delegating instead of returning REPLICATE keeps any base-class decision for imports
            // and non-stock settings.
            return super.processReplicatable(entity, replicationContext);
        }
    }

    @Override
    public String getChangeId() {
        return "StockOlapReportTypeCompatibilityFilter";
    }

}
