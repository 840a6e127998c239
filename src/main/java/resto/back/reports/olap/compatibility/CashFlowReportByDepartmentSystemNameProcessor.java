/*
 * During replication, clears the system name of OLAP report settings named
 * CashFlowReportByDepartments or CashFlowReport, and lets every setting replicate.
 */
package resto.back.reports.olap.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.OlapReportSetting;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class CashFlowReportByDepartmentSystemNameProcessor extends AbstractDataProcessor<OlapReportSetting> {
    protected CashFlowReportByDepartmentSystemNameProcessor() {
        super(OlapReportSetting.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final OlapReportSetting reportSetting, final ReplicationContext replicationContext) {
        // Only the system name is dropped; the setting itself is still replicated, arriving as an
        // ordinary setting without that system name.
        if("CashFlowReportByDepartments".equals(reportSetting.getSystemName()) ||
           "CashFlowReport".equals(reportSetting.getSystemName())) {
            reportSetting.setSystemName(null);
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "CashFlowReportByDepartmentReportSettings";
    }
}
