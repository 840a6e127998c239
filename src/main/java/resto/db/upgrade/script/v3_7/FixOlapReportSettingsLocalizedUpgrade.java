/*
 * Repairs LocalizedMessage filter values inside every OlapReportSetting. For each setting that has
 * a filters map, both the values collection and the single value of every filter are passed to
 * fixLocalizedMessages. Atomic LocalizedMessage values have their text moved into a resId
 * property. Structured ones whose resId is empty are deleted from their parent. If anything was
 * deleted, the script either schedules OlapReportSetting for forced replication or logs that the
 * transaction code filter values must be restored by hand.
 */
package resto.db.upgrade.script.v3_7;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;
import resto.db.upgrade.XMLValue;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoOlapResources;

public class FixOlapReportSettingsLocalizedUpgrade extends UpgradeScript {

    public static final String CHANGE_ID = "FixOlapReportSettingsLocalizedUpgrade2";

    @Override
    public void runUpgradeScript() throws SQLException, XMLStreamException {
        XMLEntityDao xmlDao = getXmlDao();

        List<XMLEntity> olapReportSettingList = xmlDao.loadAll("OlapReportSetting");

        for(XMLEntity olapReportSetting : olapReportSettingList) {
            XMLValue filtersProperty = olapReportSetting.tryGetProperty("filters");
            if(filtersProperty == null)
                continue;

            Map<XMLValue, XMLValue> mapValue = filtersProperty.getMapValue();
            for (XMLValue filterEntity : mapValue.values()) {

                // A filter may hold a collection under values, a single value under value, or
                // both, and each is repaired on its own.
                XMLValue filterValueCollectionProperty = filterEntity.tryGetProperty("values");
                if (filterValueCollectionProperty != null) {
                    List<XMLValue> valueList = filterValueCollectionProperty.getCollectionValue();
                    fixLocalizedMessages(olapReportSetting, valueList);
                }

                XMLValue filterValueProperty = filterEntity.tryGetProperty("value");
                if (filterValueProperty != null) {
                    // The single value is wrapped in a one-element list so the same routine
                    // handles both shapes.
                    fixLocalizedMessages(olapReportSetting, Collections.singletonList(filterValueProperty));
                }
            }
        }
    }

    private void fixLocalizedMessages(XMLEntity olapReportSetting, List<XMLValue> valueList) throws SQLException {

        // The preset name is used only in log messages and is null when the setting has no name.
        XMLValue presetNameValue = olapReportSetting.tryGetProperty("name");
        String presetName = presetNameValue == null ? null : presetNameValue.getStringValue();

        boolean needRestore = false;

        for(XMLValue value : valueList) {
            boolean modified = false;
            // Null values and values of any other class are left untouched.
            if(!value.isNull() && "LocalizedMessage".equals(value.getConcreteClassName())) {
                if(value.isAtomic()) {
                    // The old text becomes the resource id. A value whose text is X ends up with
                    // empty text and a resId property holding X.
                    String text = value.getText();
                    value.setText("");
                    XMLValue resIdProperty = value.createProperty("resId");
                    resIdProperty.setStringValue(text);
                    modified = true;
                } else {
                    XMLValue resIdValue = value.tryGetProperty("resId");
                    if (resIdValue != null) {
                        String resId = resIdValue.getStringValue();
                        // A resId that is null or empty means the value has no resource, so it is
                        // removed and the caller is told to restore it.
                        if (StringUtils.isEmpty(resId)) {
                            log().error.format("OlapReportSetting[%s] \"%s\": deleting corrupted filter value %s", olapReportSetting.getId(), presetName, value);
                            needRestore = true;
                            modified = true;
                            value.deleteFromParent();
                        }
                    }
                }
            }
            // The whole setting is written back after each changed value, so one setting can be
            // saved several times.
            if(modified) {
                getXmlDao().update(olapReportSetting);
            }
        }

        // needRestore covers only this one list, so a setting with several corrupted filters can
        // log or schedule replication more than once.
        if(needRestore){
            if(isReplicatingRMS()) {
                log().error.format("Scheduling load of OLAP presets from iikoChain");
                addForcedReplicationClass("OlapReportSetting");
            } else {
                log().error.stacktrace(RestoException.format("Some OLAP reports were corrupted. You will need to restore Transaction code (%s) filter values in them.",
                                LocalizationUtil.getMessage(RestoOlapResources.transactionsOlapConfig_TransactionType_Code)));
            }
        }
    }

    @NotNull
    @Override
    public String getId() {
        return CHANGE_ID;
    }
}
