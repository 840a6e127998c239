/*
 * When exporting to a chain, removes the DishSize.ShortName filter from sales report settings;
 * every setting still replicates.
 */
package resto.back.reports.olap.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class OlapReportSettingDishSizeShortNameFilter extends AbstractDataProcessor<OlapReportSetting> {

    protected OlapReportSettingDishSizeShortNameFilter() {
        super(OlapReportSetting.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting setting, ReplicationContext ctx) {
        if (isExportingOnChain(ctx)) {
            // Only SALES settings with a filter map are touched; a map without that key stays as
            // it was.
            if(setting.getReportType() == OlapReports.SALES &&
               setting.getFilters() != null) {
                setting.getFilters().remove("DishSize.ShortName");
            }
        }
        return EntityReplicationAction.REPLICATE;
    }
}
