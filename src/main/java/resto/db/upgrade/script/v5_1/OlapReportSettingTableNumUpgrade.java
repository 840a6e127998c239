/*
 * Converts SALES OLAP report settings from the TableNumInt field to TableNum, with the filter
 * values rewritten as integers. The base class walks the settings and calls convertFilterValue for
 * each filter value of the listed fields.
 */
package resto.db.upgrade.script.v5_1;

import com.google.common.collect.ImmutableSet;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.olap.FieldUpgradeData;
import resto.db.upgrade.script.olap.OlapReportSettingFieldUpgrade;
import resto.utils.log4j.RestoLogger;

public class OlapReportSettingTableNumUpgrade extends OlapReportSettingFieldUpgrade<FieldUpgradeData> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Each entry gives the report type, the old field name and the new field name.
     */
    public static final ImmutableSet<FieldUpgradeData> FIELDS_TO_CHANGE = ImmutableSet.of(
            new FieldUpgradeData("SALES", "TableNumInt", "TableNum")
    );

    @Override
    @NotNull
    protected Iterable<FieldUpgradeData> getFieldsToChange() {
        return FIELDS_TO_CHANGE;
    }

    @Override
    protected boolean needUpgradeFilter() {
        // Returning true makes filters on the changed field go through convertFilterValue as well.
        return true;
    }

    @Override
    protected boolean convertFilterValue(FieldUpgradeData fieldToChange, XMLValue oldXmlValue, XMLValue resultXmlValue) {
        Integer value;
        try {
            // The old value's text is parsed as an int. For example, "12" gives 12, while "12a" or
            // an empty string throws, is logged as a warning and gives 0.
            value = Integer.parseInt(oldXmlValue.getText());
        } catch (NumberFormatException e) {
            LOG.warn.format(e, "Unable to update filter value for field '%s': '%s', using 0 instead", fieldToChange.oldFieldName, oldXmlValue);
            value = 0;
        }
        resultXmlValue.setIntValue(value);
        // The concrete class is recorded as java.lang.Integer, and the method always returns true,
        // so every value is reported as converted.
        resultXmlValue.setConcreteClassName("java.lang.Integer");
        return true;
    }
}
