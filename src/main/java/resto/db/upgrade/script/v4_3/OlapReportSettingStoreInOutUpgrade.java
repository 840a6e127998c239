/*
 * Hands the base class a single FieldUpgradeData entry built from the TRANSACTIONS report name and
 * the field names Amount.StoreInOut and Amount.StoreInOutTyped. The base class carries out the
 * change; this class supplies only that data.
 */
package resto.db.upgrade.script.v4_3;

import com.google.common.collect.ImmutableSet;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.script.olap.FieldUpgradeData;
import resto.db.upgrade.script.olap.OlapReportSettingFieldUpgrade;

public class OlapReportSettingStoreInOutUpgrade extends OlapReportSettingFieldUpgrade<FieldUpgradeData> {

    public static final ImmutableSet<FieldUpgradeData> FIELDS_TO_CHANGE = ImmutableSet.of(
        new FieldUpgradeData(
            "TRANSACTIONS", "Amount.StoreInOut", "Amount.StoreInOutTyped"
        )
    );

    @NotNull
    @Override
    protected Iterable<FieldUpgradeData> getFieldsToChange() {
        return FIELDS_TO_CHANGE;
    }

}
