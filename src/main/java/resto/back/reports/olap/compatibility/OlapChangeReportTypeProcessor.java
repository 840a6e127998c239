/*
 * Before an OLAP report setting replicates, fills whichever of reportType and reportId is missing
 * from the other one, then defers to the base processing. Settings whose report type is DELIVERIES
 * are excluded from replication altogether.
 */
package resto.back.reports.olap.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.OlapReports;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;

public class OlapChangeReportTypeProcessor extends AbstractDataProcessor<OlapReportSetting> {
    public OlapChangeReportTypeProcessor() {
        super(OlapReportSetting.class);
    }

    @Override
    public String getChangeId() {
        return "OlapChangeReportTypeProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(
        @NotNull final OlapReportSetting entity,
        final ReplicationContext replicationContext
    ) {
        // The two checks run in sequence; after the first fills reportId the second no longer
        // matches, so at most one field is derived per call, and nothing changes when both are
        // null.
        if (entity.getReportType() != null && entity.getReportId() == null) {
            entity.setReportId(entity.getReportType().getReportId());
        }
        if (entity.getReportType() == null && entity.getReportId() != null) {
            entity.setReportType(OlapReports.getReportTypeByReportId(entity.getReportId()));
        }

        return super.processReplicatable(entity, replicationContext);
    }

    @Override
    public boolean isReplicatable(@NotNull final OlapReportSetting olapReportSetting) {
        // The base check must pass as well; a DELIVERIES setting is dropped even when the base
        // would replicate it.
        return super.isReplicatable(olapReportSetting) && olapReportSetting.getReportType() != OlapReports.DELIVERIES;
    }
}
