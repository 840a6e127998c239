/*
 * On a replicating RMS, marks product sizes, scales, modifier schemas and product tree entities
 * for forced replication.
 */
package resto.db.upgrade.script.v5_0;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;

public class ProductsModifierSchemasProductScalesAndSizesForcedReplicationUpgrade extends UpgradeScript {

    @Override
    @NotNull
    public String getId() {
        return "ProductsModifierSchemasProductScalesAndSizesForcedReplicationUpgrade2";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // Non-replicating servers return at once, so nothing is registered for them.
        if (!isReplicatingRMS()) {
            return;
        }

        addForcedReplicationClass("ProductSize");
        addForcedReplicationClass("ProductScale");
        addForcedReplicationClass("ModifierSchema");
        addForcedReplicationClass("ProductTreeEntity");
    }
}
