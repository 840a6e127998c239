/*
 * Prepares stored settings and table columns for local taxes. When replicating, it first forces
 * replication of the LocalTax class and several related classes. It then makes sure the
 * Corporation singleton has a localTaxSettings block with five null slots, writing the entity only
 * when that block was missing or null. Last, it adds five groups of local tax columns to each of
 * three tables, skipping tables that do not exist.
 */
package resto.db.upgrade.script.v9_2;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.db.DBUtil;
import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLValue;

public class AddLocalTaxUpgrade extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("LocalTax");

            addForcedReplicationClass("Account", true, false);
            addForcedReplicationClass("TaxCategory", true,false);
            addForcedReplicationClass("ProductCategory",true,false);
            addForcedReplicationClass("Department",true,false);
            addForcedReplicationClass("OrderType", true, false);


            addForcedReplicationClass("Corporation");
            addForcedReplicationClass("OlapReportSetting");
        }

        // The loaded singleton is used without a null check; the suppression comment only silences
        // the IDE nullability warning.
        final XMLEntity corporation = getXmlDao().loadSingleton("Corporation");
        //noinspection ConstantConditions
        XMLValue localTaxSettings = corporation.tryGetProperty( "localTaxSettings" );
        // A missing property and a present but null one are both treated as absent, so an existing
        // non-null block is left as it is.
        if (localTaxSettings == null || localTaxSettings.isNull()) {
            localTaxSettings = corporation.tryCreateProperty( "localTaxSettings" );
            // Five slots are created, each starting null, matching the localTaxInfo1 to
            // localTaxInfo5 column groups added below.
            localTaxSettings.createProperty( "localTax1" ).makeNull();
            localTaxSettings.createProperty( "localTax2" ).makeNull();
            localTaxSettings.createProperty( "localTax3" ).makeNull();
            localTaxSettings.createProperty( "localTax4" ).makeNull();
            localTaxSettings.createProperty( "localTax5" ).makeNull();
            // The entity is written only inside this branch, so a rerun after the block exists
            // makes no XML change.
            getXmlDao().update(corporation);
        }

        addLocalTaxInfoColumnsTo("ItemSaleEvent");
        addLocalTaxInfoColumnsTo("SalesDocumentItem");
        addLocalTaxInfoColumnsTo("IncomingReturnedInvoiceItem");
    }

    private void addLocalTaxInfoColumnsTo(@NotNull String table) {
        // A table absent from this database is skipped rather than created.
        if (!DBUtil.tableExists( getConnection(), table))
            return;

        String guidType = DBUtil.getGuidTypeName(getConnection());
        String numericType = DBUtil.getNumericTypeWithPrecision(getConnection());

        // HashMap iteration order is unspecified, so columns within a group are created in no
        // fixed order; only the name-to-type pairs matter.
        Map<String, String> localTaxInfoFields = new HashMap<>();
        localTaxInfoFields.put("localTax", guidType);
        localTaxInfoFields.put("percent", numericType);
        localTaxInfoFields.put("sum", numericType);
        localTaxInfoFields.put("vatPercent", numericType);
        localTaxInfoFields.put("vatSum", numericType);

        // Columns localTaxInfo1_* .. localTaxInfo5_*
        for (int i = 1; i <= 5; ++i)
            for (Map.Entry<String, String> entry : localTaxInfoFields.entrySet()) {
                String field = entry.getKey();
                String type = entry.getValue();
                // For example, i = 3 with field "vatSum" gives localTaxInfo3_vatSum; five slots
                // times five fields gives 25 columns per table.
                String column = String.format("localTaxInfo%d_%s", i, field);
                DBUtil.createOrAlterColumn(getConnection(), table, column, type, true);
            }
    }
}
