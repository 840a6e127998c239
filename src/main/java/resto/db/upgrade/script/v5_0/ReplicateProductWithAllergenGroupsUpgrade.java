/*
 * On a replicating RMS, registers products, allergen groups and related classes for forced
 * replication, along with users and the classes around them.
 */
package resto.db.upgrade.script.v5_0;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;

public class ReplicateProductWithAllergenGroupsUpgrade extends UpgradeScript {

    public ReplicateProductWithAllergenGroupsUpgrade() {
    }

    @Override
    public void runUpgradeScript() throws Exception {
        // Everything below depends on this check; on a server that does not replicate, the script
        // does nothing.
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Product");
            addForcedReplicationClass("AllergenGroup");
            addForcedReplicationClass("MeasureUnit");
            addForcedReplicationClass("CookingPlaceType");
            addForcedReplicationClass("CookingType");

            // The user dependencies are added first, followed by User itself, Store, Department
            // and SourceNature.
            addForcedReplicationUserDependencies();
            addForcedReplicationClass("User");
            addForcedReplicationClass("Store");
            addForcedReplicationClass("Department");
            addForcedReplicationClass("SourceNature");
        }
    }

    @Override
    @NotNull
    public String getId() {
        return "ReplicateProductWithAllergenGroupsUpgrade";
    }
}
