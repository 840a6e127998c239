/*
 * Moves the pricePredefined flag for delivery modifiers to modifiers_element_pricePredefined and
 * adds a pricePredefined flag to DeliveryOrderItem. Both new columns use the database's boolean
 * type with false as the value.
 */
package resto.db.upgrade.script.v5_0;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.QueryBuilder;
import resto.db.upgrade.UpgradeScript;

public class AddPricePredefinedInDeliveryItemsUpgrade extends UpgradeScript {

    @Override
    @NotNull
    public String getId() {
        return "AddPricePredefinedInDeliveryItemsUpgrade2";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // Both tables must exist; if either is absent, nothing at all is changed.
        if (!(DBUtil.tableExists(getConnection(), "DeliveryOrderItem") && DBUtil.tableExists(getConnection(), "DeliveryModifiers"))) {
            return;
        }
        if(DBUtil.columnExists(getConnection(),"DeliveryModifiers","pricePredefined")){
            // On databases other than PostgreSQL, the named default constraint on the column is
            // dropped first, before the column itself is dropped.
            if (!DBUtil.isPostgreSQL(getConnection())) {
                (new QueryBuilder("ALTER TABLE DeliveryModifiers DROP CONSTRAINT DF_DeliveryModifiers_pricePredefined")).execute(getConnection());
            }
            DBUtil.dropColumn(getConnection(),"DeliveryModifiers","pricePredefined");
        }
        final String booleanType = DBUtil.getBooleanTypeName(getConnection());
        final String booleanFalse = DBUtil.getBooleanValue(getConnection(), false);
        // The old DeliveryModifiers column is gone by this point whether or not it existed before,
        // and the two new flag columns are filled independently of that branch.
        DBUtil.fillColumn(getConnection(), "DeliveryOrderItem", "pricePredefined", booleanType, false, booleanFalse);
        DBUtil.fillColumn(getConnection(), "DeliveryModifiers", "modifiers_element_pricePredefined", booleanType, false, booleanFalse);
    }
}
