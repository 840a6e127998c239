/*
 * The `replicationMasterServerService` RPC service: the "allow replication schedules" flag is stored in the
 * replication state settings, and the replication log of a department lists the replication events of the node
 * registered for it (as source or target), recorded as the replicator records them, and no event of other nodes.
 * Unforcing the replication of departments takes the queued one among them off the queue.
 */
package resto.replication.backoffice;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.config.ConfigRpc;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.replication.ReplicationConfig;
import resto.replication.ReplicationEvent;
import resto.replication.ReplicationMode;
import resto.replication.ReplicationResult;
import resto.replication.RevisionConfig;
import resto.replication.ServerNode;
import resto.replication.SourceTargetPair;
import resto.replication.dao.AbstractReplicationDao;
import resto.replication.dao.ReplicationDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

class ReplicationMasterServerServiceTest {

    /**
     * Reads the stored flag fresh on each call, so each check below sees what the service call
     * saved.
     */
    private static boolean allowSchedules() {
        return ConfigRpc.write(() -> RestoServiceLocator.get(ReplicationDao.class).getOrCreateStateSettings().isAllowSchedules());
    }

    @Test
    void storesAllowSchedulesFlagAndReadsLog() {
        final Method update = op(ReplicationMasterServerService.class, "updateAllowReplicationSchedules");
        // The flag is set to the opposite of its current value and then back. The test proves
        // storage whichever way it starts and leaves the original value in place.
        final boolean before = allowSchedules();
        ConfigRpc.call(update, arg(update, "allowReplicationSchedules", !before));
        assertEquals(!before, allowSchedules());
        ConfigRpc.call(update, arg(update, "allowReplicationSchedules", before));
        assertEquals(before, allowSchedules());

        final DepartmentEntity department = ConfigRpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
        final ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        // A new RMS node is saved and registered as the department's node; the finally block
        // clears that registration by setting null.
        final ServerNode node = ConfigRpc.write(() -> {
            final ServerNode departmentNode = ServerNode.newRMSNode(null);
            departmentNode.save();
            dao.getServerInstance().setDepartmentNode(department, departmentNode);
            return departmentNode;
        });
        try {
            // Records two events that both target the current node over revisions 5 to 9: one from
            // the department's node and one from an unrelated node.
            final Guid[] events = ConfigRpc.write(() -> {
                final ServerNode other = ServerNode.newRMSNode(null);
                other.save();
                final ServerNode current = dao.getServerInstance().getCurrentNode();
                final ReplicationConfig config = new ReplicationConfig(Guid.next(), "p21 log", ReplicationMode.OUTGOING);
                final Guid[] ids = new Guid[2];
                int i = 0;
                for (ServerNode source : List.of(node, other)) {
                    // createEvent is reached through AbstractReplicationDao, hence the cast. The
                    // event comes from a result built as the replicator builds one for the current
                    // model.
                    final ReplicationEvent event = ((AbstractReplicationDao) dao).createEvent(ReplicationResult
                            .createReplicationResultForCurrentModel(new RevisionConfig(5, null), 9, config, new SourceTargetPair(source, current)));
                    event.save();
                    ids[i++] = event.getId();
                }
                return ids;
            });
            final Method log = op(ReplicationMasterServerService.class, "getReplicationLog");
            // The call is repeated through awaitCall until the returned log is non-empty.
            final List<ReplicationEvent> logged = ConfigRpc.awaitCall((List<ReplicationEvent> l) -> !l.isEmpty(), log,
                    arg(log, "departmentNode", department));
            // Only the first event's id may appear, so the log keeps events of the department's
            // registered node and drops the other node's event.
            assertEquals(List.of(events[0]), logged.stream().map(ReplicationEvent::getId).collect(Collectors.toList()));
            // The logged event keeps the 5 and 9 passed to the result as its from and to
            // revisions.
            assertEquals(5, logged.get(0).getRevisionFrom());
            assertEquals(9, logged.get(0).getRevisionTo());
        } finally {
            ConfigRpc.write(() -> {
                dao.getServerInstance().setDepartmentNode(department, null);
                return null;
            });
        }
    }

    @Test
    void unforcingDepartmentsClearsTheQueuedOneAmongThem() {
        final Method update = op(ReplicationMasterServerService.class, "updateRMSInstanceToForceReplication");
        final DepartmentEntity department = ConfigRpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
        // A second department under the same parent is saved, so there is a department that was
        // never forced to pass in the list.
        final Department other = ConfigRpc.write(() -> {
            final Department created = new Department(Guid.next(), "p21 unforced department " + Guid.next(), department.getParent());
            created.save();
            return created;
        });
        try {
            // Forcing first puts the department on the queue, so the next call has something to
            // take off.
            ConfigRpc.call(update, arg(update, "departmentId", List.of(department)), arg(update, "isForcedReplication", true));
            // Unforcing a list that holds both the queued department and one never queued must
            // still take the queued one off.
            ConfigRpc.call(update, arg(update, "departmentId", List.of(department, other)), arg(update, "isForcedReplication", false));
            assertFalse(ConfigRpc.write(() -> RestoServiceLocator.get(ReplicationDao.class).getOrCreateStateSettings()
                    .containsDepartmentToReplicateNow(department)));
        } finally {
            // removed, so that the tests taking the first department of the server find its own department
            ConfigRpc.write(() -> {
                ConfigRpc.em().getStrict(Department.class, other.getId()).delete();
                return null;
            });
        }
    }
}
