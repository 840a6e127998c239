/*
 * Downgrades OLAP report settings for the mappings in OlapReportSettingTableNumUpgrade, renaming
 * fields and also moving their filters. Integer filter values are turned into their decimal
 * strings, for single values and value sets alike, and null stays null.
 */
package resto.back.sales.compatibility;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterSingleValueCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterValuesSetCriteria;
import resto.db.upgrade.script.olap.FieldUpgradeData;
import resto.db.upgrade.script.v5_1.OlapReportSettingTableNumUpgrade;

/**
 * Обработчик ослабления зависимостей для настроек ОЛАП отчетов:
 * целочисленные значения фильтров переводятся в строки
 */
public class OlapReportSettingTableNumProcessor 
    extends OlapReportSettingDowngradeProcessor<FieldUpgradeData> {

    private static final String CHANGE_ID = "OlapReportSettingTableNumProcessor";

    @Override
    @NotNull
    protected Iterable<FieldUpgradeData> getFieldsToChange() {
        return OlapReportSettingTableNumUpgrade.FIELDS_TO_CHANGE;
    }

    @Override
    protected boolean needDowngradeFilter() {
        // Turns on the base processor's filter step, which then calls the two converters below.
        return true;
    }

    @Override
    protected String convertFilterValue(
            FieldUpgradeData field, FilterCriteria<?> filter) {
        // The base class calls this only for single-value filters, and the value is taken to be an
        // Integer. For example, 12 becomes "12".
        FilterSingleValueCriteria<Integer> sourceFilter = 
                (FilterSingleValueCriteria<Integer>)filter;
        Integer oldFilterValue = sourceFilter.getValue();

        return oldFilterValue == null ? null : oldFilterValue.toString();
    }

    @Override
    protected Collection<String> convertFilterValues(
            FieldUpgradeData field, FilterCriteria<?> filter) {
        FilterValuesSetCriteria<Integer> sourceFilter = 
                (FilterValuesSetCriteria<Integer>)filter;
        Collection<Integer> oldFilterValues = sourceFilter.getValues();
        
        // Each element is converted, in order, into a new list. For example, [3, null, 7] gives
        // ["3", null, "7"].
        return oldFilterValues.stream()
                .map( tableNum -> tableNum == null ? null : tableNum.toString())
                .collect(Collectors.toList());
    }
    
    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

}
