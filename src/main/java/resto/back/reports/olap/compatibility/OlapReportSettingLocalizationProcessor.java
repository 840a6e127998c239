/*
 * Converts the filter values of an OLAP report preset between typed and localized form as the
 * preset passes through replication. The direction depends only on whether the source node of the
 * replication pair is a chain node: such a source localizes typed criteria, and any other source
 * parses localized criteria back into typed ones. The preset's filter map is replaced in place,
 * and the entity is always replicated.
 */
package resto.back.reports.olap.compatibility;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.localization.OlapReportLocalizationHelper;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Процессор, который локализует значения фильтров {@link OlapReportSetting} при выгрузке
 * и разбирает локализованные значения обратно при загрузке.
 */
public class OlapReportSettingLocalizationProcessor extends AbstractDataProcessor<OlapReportSetting> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected OlapReportSettingLocalizationProcessor() {
        super(OlapReportSetting.class);
    }

    @Override
    public String getChangeId() {
        return "OlapReportSettingLocalizationProcessor";
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull OlapReportSetting preset, ReplicationContext replicationContext) {
        // Export and import are told apart by this one flag, so any source that is not a chain
        // node is treated as importing.
        if (replicationContext.getSourceTargetPair().getSource().isChainNode()) {
            // Если выгружаемся (Source IsChainNode) - то локализуем!
            Map<String, FilterCriteria<?>> typedFilters = preset.getFilters();
            // The original map stays in typedFilters so that the debug log can show the filters
            // before and after the change.
            Map<String, FilterCriteria<?>> localizedFilters = OlapReportLocalizationHelper.localizeFilterValues(typedFilters);
            preset.setFilters(localizedFilters);

            // The guard avoids formatting the preset and both maps when debug output is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Preset was localized while exporting: %s\n%s\n%s", preset, typedFilters, localizedFilters));
            }
        } else {
            // Если загружаемся (Source не ChainNode) - то парсим локализацию!
            Map<String, FilterCriteria<?>> localizedFilters = preset.getFilters();
            // Parsing is given the preset's report type, while localizing works from the filter
            // map alone.
            Map<String, FilterCriteria<?>> typedFilters =
                    OlapReportLocalizationHelper.parseFilterValues(preset.getReportType(), localizedFilters);
            preset.setFilters(typedFilters);

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Preset was parsed while importing: %s\n%s\n%s", preset, localizedFilters, typedFilters));
            }
        }

        // Both branches fall through to this line, so this processor never holds an entity back.
        return EntityReplicationAction.REPLICATE;
    }
}
