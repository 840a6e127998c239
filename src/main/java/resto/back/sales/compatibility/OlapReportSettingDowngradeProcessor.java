/*
 * Rewrites OLAP report settings during replication so that field names known to the newer model
 * are turned back into their older names. For each mapping a subclass supplies whose report name
 * matches the setting's report type, the new name is replaced by the old one in the column, row
 * and aggregate field lists. If the subclass enables it, the filter keyed by the new name is
 * rebuilt under the old name, with its values produced by the subclass conversion hooks. The
 * setting is changed in place, and the entity is always marked for replication.
 */
package resto.back.sales.compatibility;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.OlapReportSetting;
import resto.back.reports.olap.engine.impl.filter.FilterExcludeValuesCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterIncludeValuesCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterSingleValueCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterValuesSetCriteria;
import resto.db.upgrade.script.olap.FieldUpgradeData;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.log4j.RestoLogger;

/**
 * Обработчик ослабления зависимостей для настроек ОЛАП отчетов
 */
public abstract class OlapReportSettingDowngradeProcessor<T extends FieldUpgradeData> 
extends AbstractDataProcessor<OlapReportSetting> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    protected OlapReportSettingDowngradeProcessor() {
        super(OlapReportSetting.class);
    }
    
    /**
     * Mappings from new to old field names. Every replicated setting is checked against each of
     * them in iteration order, and the result must not be null.
     */
    @NotNull
    protected abstract Iterable<T> getFieldsToChange();
    
    /**
     * Subclasses return true to move filters as well. The base processor then calls
     * convertFilterValue or convertFilterValues to fill the rebuilt filter.
     */
    protected boolean needDowngradeFilter() {
        return false;
    }
    
    /**
     * Supplies the value for a rebuilt single-value filter. The default returns null, so the new
     * filter would carry no value.
     */
    @Nullable
    protected String convertFilterValue(
            T field, FilterCriteria<?> sourceFilter) {
        return null;
    }
    
    /**
     * Supplies the values for a rebuilt include or exclude filter. The default returns null.
     */
    protected Collection<String> convertFilterValues(
            T field, FilterCriteria<?> sourceFilter) {
        return null;
    }

    @Override
    protected EntityReplicationAction processReplicatable(
            @NotNull OlapReportSetting olapReportSetting,
            ReplicationContext replicationContext) {
        
        // Settings are rewritten only when isExportingOnChain holds for the context. Otherwise
        // they go out unchanged, and in both cases REPLICATE is returned.
        if (isExportingOnChain(replicationContext)){
            for (T field : getFieldsToChange()) {
                processSetting(olapReportSetting, field);
            }
        }
        
        return EntityReplicationAction.REPLICATE;
    }

    private void processSetting(OlapReportSetting olapReportSetting, T field) {
        // A mapping applies only to its own report, matched against the name of the report type
        // enum constant.
        if (!field.olapReportsName.equals(olapReportSetting.getReportType().name())) {
            return;
        }
        
        replaceField(olapReportSetting.getGroupByColFields(), field.newFieldName, field.oldFieldName);
        replaceField(olapReportSetting.getGroupByRowFields(), field.newFieldName, field.oldFieldName);
        replaceField(olapReportSetting.getAggregateFields(),  field.newFieldName, field.oldFieldName);
        
        if (needDowngradeFilter()) {
            replaceFieldFilter(olapReportSetting, field);
        }
    }

    /**
     * Only the first occurrence is replaced, because indexOf finds the first match. For example,
     * [a, X, X] with X mapped to Y becomes [a, Y, X], and a list without X is left as it is.
     */
    private static void replaceField(@NotNull List<String> fields,
            String newFieldName, String oldFieldName) {
        int idx = fields.indexOf(newFieldName);
        if (idx != -1) {
            fields.set(idx, oldFieldName);
        }
    }
    
    private void replaceFieldFilter(@NotNull OlapReportSetting olapReportSetting,
            T field) {
        Map<String, FilterCriteria<?>> filters = olapReportSetting.getFilters();
        if (!filters.containsKey(field.newFieldName)) {
            return;
        }
        
        FilterCriteria<?> filter = filters.get(field.newFieldName);
        filters.remove(field.newFieldName);
        
        // A fresh filter of the same kind is created rather than reused, so its values can be set
        // in the converted form returned by the hooks.
        FilterCriteria<?> newFilter;
        if (filter instanceof FilterIncludeValuesCriteria) {
            newFilter = new FilterIncludeValuesCriteria();
        } else if (filter instanceof FilterExcludeValuesCriteria){
            newFilter = new FilterExcludeValuesCriteria();
        } else if (filter instanceof FilterSingleValueCriteria) {
            newFilter = new FilterSingleValueCriteria();
        } else {
            LOG.warn.format("Unable to replicate filter for field %s in OLAP report %s", 
                    field.newFieldName, olapReportSetting.toString());
            return;
        }
        
        // Include and exclude filters are both set through the FilterValuesSetCriteria cast, so
        // that cast relies on both being value-set filters.
        if (newFilter instanceof FilterSingleValueCriteria) {
            ((FilterSingleValueCriteria)newFilter).setValue(convertFilterValue(field, filter));
        } else {
            ((FilterValuesSetCriteria)newFilter).setValues(convertFilterValues(field, filter));
        }
        
        // Map.put replaces any filter already stored under the old name.
        filters.put(field.oldFieldName, newFilter);
    }

}
