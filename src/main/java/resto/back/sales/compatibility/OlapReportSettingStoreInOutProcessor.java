/*
 * Takes its field-name mappings from OlapReportSettingStoreInOutUpgrade, and the base processor
 * renames the report fields back on export. Filters are left untouched because needDowngradeFilter
 * keeps its default of false.
 */
package resto.back.sales.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.olap.FieldUpgradeData;
import resto.db.upgrade.script.v4_3.OlapReportSettingStoreInOutUpgrade;

/**
 * Обработчик ослабления зависимостей для настроек ОЛАП отчетов
 */
public class OlapReportSettingStoreInOutProcessor 
    extends OlapReportSettingDowngradeProcessor<FieldUpgradeData> {

    private static final String CHANGE_ID = "OlapReportSettingStoreInOutProcessor";

    @Override
    @NotNull
    protected Iterable<FieldUpgradeData> getFieldsToChange() {
        return OlapReportSettingStoreInOutUpgrade.FIELDS_TO_CHANGE;
    }

    @Override
    public String getChangeId() {
        return CHANGE_ID;
    }

}
