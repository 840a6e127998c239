/*
 * Renames fields in the stored OLAP report settings: for each field to change whose report type
 * matches a setting, the old name is replaced by the new one in the row, column and aggregate field
 * lists. When the subclass asks for it, the filter on the old field is moved to the new field and
 * its values are converted one by one (a value that can't be converted is dropped). A setting is
 * written back only when it changed.
 */
package resto.db.upgrade.script.olap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public abstract class OlapReportSettingFieldUpgrade<T extends FieldUpgradeData> extends UpgradeScript {

    private static final String OLAP_REPORT_SETTING = "OlapReportSetting";
    private static final String[] FIELD_LISTS = {"groupByRowFields", "groupByColFields", "aggregateFields"};

    @NotNull
    protected abstract Iterable<T> getFieldsToChange();

    /**
     * Whether the filters on the changed fields are moved too.
     */
    protected boolean needUpgradeFilter() {
        return false;
    }

    /**
     * Writes the converted filter value into resultXmlValue; false when the value can't be converted.
     * By default the value stays as it was.
     */
    protected boolean convertFilterValue(T fieldToChange, XMLValue oldXmlValue, XMLValue resultXmlValue) {
        resultXmlValue.setText(oldXmlValue.getText());
        String concreteClassName = oldXmlValue.tryGetConcreteClassName();
        if (concreteClassName != null) {
            resultXmlValue.setConcreteClassName(concreteClassName);
        }
        return true;
    }

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass(OLAP_REPORT_SETTING);
        }
        for (XMLEntity setting : getXmlDao().iterateAll(OLAP_REPORT_SETTING)) {
            XMLValue reportType = setting.tryGetProperty("reportType");
            if (reportType == null || reportType.isNull()) {
                continue;
            }
            boolean changed = false;
            for (T field : getFieldsToChange()) {
                if (field.olapReportsName.equals(reportType.getStringValue())) {
                    changed |= upgradeSetting(setting, field);
                }
            }
            if (changed) {
                getXmlDao().update(setting);
            }
        }
    }

    private boolean upgradeSetting(XMLEntity setting, T field) {
        boolean changed = false;
        for (String listName : FIELD_LISTS) {
            XMLValue list = setting.tryGetProperty(listName);
            if (list == null || list.isNull()) {
                continue;
            }
            List<XMLValue> items = new ArrayList<>(list.getCollectionValue());
            boolean listChanged = false;
            for (XMLValue item : items) {
                if (field.oldFieldName.equals(item.getStringValue())) {
                    item.setStringValue(field.newFieldName);
                    listChanged = true;
                }
            }
            if (listChanged) {
                list.setCollectionValue(items);
                changed = true;
            }
        }
        if (needUpgradeFilter()) {
            changed |= upgradeFilter(setting, field);
        }
        return changed;
    }

    private boolean upgradeFilter(XMLEntity setting, T field) {
        XMLValue filtersValue = setting.tryGetProperty("filters");
        if (filtersValue == null || filtersValue.isNull()) {
            return false;
        }
        Map<XMLValue, XMLValue> filters = new LinkedHashMap<>();
        boolean changed = false;
        for (Map.Entry<XMLValue, XMLValue> entry : filtersValue.getMapValue().entrySet()) {
            XMLValue key = entry.getKey();
            XMLValue filter = entry.getValue();
            if (field.oldFieldName.equals(key.getStringValue())) {
                key.setStringValue(field.newFieldName);
                convertFilter(field, filter);
                changed = true;
            }
            filters.put(key, filter);
        }
        if (changed) {
            filtersValue.setMapValue(filters);
        }
        return changed;
    }

    private void convertFilter(T field, XMLValue filter) {
        XMLValue values = filter.tryGetProperty("values");
        if (values != null && !values.isNull()) {
            List<XMLValue> converted = new ArrayList<>();
            for (XMLValue value : values.getCollectionValue()) {
                XMLValue result = XMLValue.fromInnerXml("", "i");
                if (convertFilterValue(field, value, result)) {
                    converted.add(result);
                }
            }
            values.setCollectionValue(converted);
        }
        XMLValue value = filter.tryGetProperty("value");
        if (value != null && !value.isNull()) {
            XMLValue old = XMLValue.fromOuterXml(value.getXml());
            value.clearValue();
            if (!convertFilterValue(field, old, value)) {
                value.makeNull();
            }
        }
    }
}
