/*
 * On a replicating database, logs the request and then registers User and its dependencies for
 * forced replication. On any other database the script does nothing.
 */
package resto.db.upgrade.script.v5_5;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;

public class BankCityForceReplicationUpgrade extends UpgradeScript {
    @Override
    @NotNull public String getId() {
        return "BankCityForceReplicationUpgrade";
    }

    @Override
    public void runUpgradeScript() throws Exception {
        if( isReplicatingRMS() ) {
            log().info( "Requesting Users and JurPersons from chain" );

            addForcedReplicationClass( "User" );
            addForcedReplicationUserDependencies();
        }
    }
}
