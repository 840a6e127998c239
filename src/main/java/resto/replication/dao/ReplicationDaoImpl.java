/*
 * The replication DAO of the server: the stored singleton records and replication states come from
 * AbstractReplicationDao through the entity manager of the Spring context; the forced replication
 * classes are the not-deleted ForcedReplicationClass records.
 */
package resto.replication.dao;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

import resto.db.EntityManager;
import resto.replication.ForcedReplicationClass;

public class ReplicationDaoImpl extends AbstractReplicationDao {

    public ReplicationDaoImpl(EntityManager em) {
        super(em);
    }

    @Override
    public ImmutableCollection<ForcedReplicationClass> getAllForcedReplicationClasses() {
        return ImmutableList.copyOf(em.getAll(ForcedReplicationClass.class));
    }
}
