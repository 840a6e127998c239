/*
 * When isReplicatingRMS() holds, forces replication of streets, regions, delivery cancel causes
 * and customers and raises their revisions past the current DBVersion revision so every row counts
 * as changed.
 */
package resto.db.upgrade.script.v2_2;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;

public class AddDeliveryDataToReplication extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("Street");
            addForcedReplicationClass("Region");
            addForcedReplicationClass("DeliveryCancelCause");
            addForcedReplicationClass("Customer");

            // Each row gets revision DBVersion.revision + 1. Region and DeliveryCancelCause rows
            // sit in the shared entity table, hence the type filter there.
            executeUpdate("update Street set revision = v.revision + 1 from DBVersion v");
            executeUpdate("update Customer set revision = v.revision + 1 from DBVersion v");
            executeUpdate("update entity set revision = v.revision + 1 from DBVersion v where type in ('DeliveryCancelCause', 'Region')");
        }
    }

    /**
     * Appending "Rerun" gives this script an id distinct from the inherited one.
     */
    @Override
    public @NotNull String getId() {
        return super.getId() + "Rerun";
    }
}
