/*
 * When the database replicates from a chain, registers the product classes, user dependencies, and
 * the User, Store, Department and SourceNature classes for forced replication. On any other
 * database the script does nothing.
 */
package resto.db.upgrade.script.v5_2;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;

public class ReplicateProductsUpgrade extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        // Non-replicating databases skip the whole body, so no class is registered there.
        if( isReplicatingRMS() ) {
            log().info( "Requesting Products from chain" );

            addForcedReplicationClass( "Product" );
            addForcedReplicationClass( "ProductGroup" );
            addForcedReplicationClass( "AllergenGroup" );
            addForcedReplicationClass( "MeasureUnit" );
            addForcedReplicationClass( "CookingPlaceType" );
            addForcedReplicationClass( "CookingType" );

            addForcedReplicationUserDependencies();

            addForcedReplicationClass( "User" );
            addForcedReplicationClass( "Store" );
            addForcedReplicationClass( "Department" );
            addForcedReplicationClass( "SourceNature" );
        }
    }

    @Override
    @NotNull public String getId() {
        return "ReplicateProductsUpgrade";
    }
}
