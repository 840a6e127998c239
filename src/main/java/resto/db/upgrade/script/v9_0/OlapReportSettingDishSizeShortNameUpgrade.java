/*
 * Upgrades OLAP report settings for the SALES field DishSize.ShortName. The field keeps its name;
 * only stored filter values are rewritten from a localizable value to a plain String. The base
 * class drives the traversal, and this class supplies the field list, turns on filter upgrading
 * and converts each value.
 */
package resto.db.upgrade.script.v9_0;

import com.google.common.collect.ImmutableSet;

import org.jetbrains.annotations.NotNull;

import resto.db.LocalizableValue;
import resto.db.upgrade.XMLValue;
import resto.db.upgrade.script.olap.FieldUpgradeData;
import resto.db.upgrade.script.olap.OlapReportSettingFieldUpgrade;
import resto.utils.log4j.RestoLogger;

public class OlapReportSettingDishSizeShortNameUpgrade extends OlapReportSettingFieldUpgrade<FieldUpgradeData> {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final ImmutableSet<FieldUpgradeData> FIELDS_TO_CHANGE = ImmutableSet.of(
            new FieldUpgradeData("SALES", "DishSize.ShortName", "DishSize.ShortName")
    );

    @NotNull
    @Override
    protected Iterable<FieldUpgradeData> getFieldsToChange() {
        return FIELDS_TO_CHANGE;
    }

    @Override
    protected boolean needUpgradeFilter() {
        return true;
    }

    /**
     * Reads the old value as a LocalizableValue and stores its getValue() as a String-typed value.
     * Any exception is logged and returns false, leaving newXmlValue unchanged.
     */
    @Override
    protected boolean convertFilterValue(FieldUpgradeData field, XMLValue oldXmlValue, XMLValue newXmlValue) {
        String newValue;

        try {
            newValue = oldXmlValue.getValueOfType(LocalizableValue.class).getValue();
        } catch (Exception e) {
            LOG.warn.format(e, "Unable to update filter value for field '%s': '%s'.", field.oldFieldName, oldXmlValue);
            return false;
        }

        newXmlValue.setStringValue(newValue);
        newXmlValue.setConcreteClassName(String.class.getName());

        return true;
    }
}
