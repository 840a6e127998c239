/*
 * Before entities load, deletes every entity row of type ReplicationState directly through JDBC,
 * logging the step first.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.db.QueryBuilder;
import resto.db.hibernate.HibernateSession;
import resto.db.upgrade.OldUpgradeScript;

class DeleteReplicationStateUpgrade  extends OldUpgradeScript {
	
    public void beforeLoadEntites() throws Exception {
        log().info("Deleting replication state");
        // Only rows of that type are removed; all other entity rows stay.
        new QueryBuilder("delete from entity where type='ReplicationState'")
        	.executeUpdate(HibernateSession.getJDBCConnection());
    }
    
    public @NotNull
	String getId() {
		return "DeleteReplicationStateUpgrade";
	}

}
