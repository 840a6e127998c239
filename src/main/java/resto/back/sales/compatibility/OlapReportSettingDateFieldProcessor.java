/*
 * Turns Date filter values in OLAP report settings back into strings during a downgrade, for the
 * fields listed in OlapReportSettingDateFieldUpgrade.FIELDS_TO_CHANGE. It supplies its parent
 * processor with that field list and a flag asking for filters to be downgraded. It also supplies
 * how single-value and value-set filters are converted. Each Date is formatted by the field's own
 * dateToString, so the format comes from the upgrade data.
 */
package resto.back.sales.compatibility;

import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.back.reports.olap.engine.FilterCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterSingleValueCriteria;
import resto.back.reports.olap.engine.impl.filter.FilterValuesSetCriteria;
import resto.db.upgrade.script.v4_2.OlapReportSettingDateFieldUpgrade;

public class OlapReportSettingDateFieldProcessor extends
        OlapReportSettingDowngradeProcessor<OlapReportSettingDateFieldUpgrade.DateFieldUpgradeData> {

    /**
     * Change id returned by getChangeId; it reads OperDay, not DateField, and is used as it
     * stands.
     */
    private static final String CHANGE_ID = "OlapReportSettingOperDayFieldProcessor";

    @NotNull
    @Override
    protected Iterable<OlapReportSettingDateFieldUpgrade.DateFieldUpgradeData> getFieldsToChange() {
        return OlapReportSettingDateFieldUpgrade.FIELDS_TO_CHANGE;
    }

    @Override
    protected boolean needDowngradeFilter() {
        // Always true, so filters on the listed fields are always converted.
        return true;
    }

    @Override
    protected String convertFilterValue(OlapReportSettingDateFieldUpgrade.DateFieldUpgradeData field,
                                        FilterCriteria<?> filter) {
        // Casts to a single-value filter holding a Date; a null value stays null and is not
        // formatted.
        Date oldFilterValue = ((FilterSingleValueCriteria<Date>) filter).getValue();
        return oldFilterValue == null ? null : field.dateToString(oldFilterValue);
    }

    @Override
    protected Collection<String> convertFilterValues(OlapReportSettingDateFieldUpgrade.DateFieldUpgradeData field,
                                                     FilterCriteria<?> filter) {
        // Each date is formatted on its own and null entries stay null, so the list keeps the
        // source size and order: two dates and a null give two strings and a null.
        Collection<Date> oldFilterValues = ((FilterValuesSetCriteria<Date>) filter).getValues();
        return oldFilterValues.stream()
                .map(date -> date == null ? null : field.dateToString(date))
                .collect(Collectors.toList());
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

}
