/*
 * Answer of the chain server to adding or updating a replication config: the config's id and name
 * and whether the change was saved.
 */
package resto.replication.backoffice;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class ReplicationMasterServerResult {

    private Guid replicationConfigId;

    private String replicationConfigName;

    private boolean success;

    public ReplicationMasterServerResult() {
    }

    public ReplicationMasterServerResult(Guid replicationConfigId, String replicationConfigName, boolean success) {
        this.replicationConfigId = replicationConfigId;
        this.replicationConfigName = replicationConfigName;
        this.success = success;
    }

    public Guid getReplicationConfigId() {
        return replicationConfigId;
    }

    public String getReplicationConfigName() {
        return replicationConfigName;
    }

    public boolean isSuccess() {
        return success;
    }
}
