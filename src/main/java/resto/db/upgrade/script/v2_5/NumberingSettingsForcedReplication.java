/*
 * On a replicating restaurant server, asks the next replication to send all document numbering
 * settings again; later versions rerun it under their own ids.
 */
package resto.db.upgrade.script.v2_5;

import org.jetbrains.annotations.NotNull;

import resto.db.upgrade.UpgradeScript;

public class NumberingSettingsForcedReplication extends UpgradeScript {

    @Override
    public void runUpgradeScript() throws Exception {
        if (isReplicatingRMS()) {
            addForcedReplicationClass("DocumentNumberingSettings");
        }
    }

    @NotNull
    @Override
    public String getId() {
        return "NumberingSettingsForcedReplication";
    }
}
