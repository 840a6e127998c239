/*
 * Blocks every OlapReportSetting from replication by answering false to the replicability check.
 */
package resto.back.reports.olap.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.OlapReportSetting;
import resto.replication.processor.AbstractDataProcessor;

/**
 * Исключает все настройки OlapReportSetting из репликации.
 */
public class OlapReportSettingFilter extends AbstractDataProcessor<OlapReportSetting> {

    protected OlapReportSettingFilter() {
        super(OlapReportSetting.class);
    }

    @Override
    public boolean isReplicatable(@NotNull OlapReportSetting o) {
        // No condition is checked, so the base class's decision is never consulted for this type.
        return false;
    }

    @Override
    public String getChangeId() {
        return "OlapReportSettingPersistence";
    }
}
