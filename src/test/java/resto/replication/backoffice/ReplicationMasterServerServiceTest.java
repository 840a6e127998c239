/*
 * The `replicationMasterServerService` RPC service: the "allow replication schedules" flag is stored in the
 * replication state settings, and the replication log of this server's department node is read.
 */
package resto.replication.backoffice;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

import resto.chain.corporation.DepartmentEntity;
import resto.config.P10Rpc;
import resto.core.RestoServiceLocator;
import resto.replication.ReplicationEvent;
import resto.replication.dao.ReplicationDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static resto.config.P10Rpc.arg;
import static resto.config.P10Rpc.op;

class ReplicationMasterServerServiceTest {

    private static boolean allowSchedules() {
        return P10Rpc.write(() -> RestoServiceLocator.get(ReplicationDao.class).getOrCreateStateSettings().isAllowSchedules());
    }

    @Test
    void storesAllowSchedulesFlagAndReadsLog() {
        final Method update = op(ReplicationMasterServerService.class, "updateAllowReplicationSchedules");
        final boolean before = allowSchedules();
        P10Rpc.call(update, arg(update, "allowReplicationSchedules", !before));
        assertEquals(!before, allowSchedules());
        P10Rpc.call(update, arg(update, "allowReplicationSchedules", before));
        assertEquals(before, allowSchedules());

        final DepartmentEntity department = P10Rpc.read(() -> RestoServiceLocator.get(ReplicationDao.class).getRmsDepartment());
        final Method log = op(ReplicationMasterServerService.class, "getReplicationLog");
        final List<ReplicationEvent> events = P10Rpc.call(log, arg(log, "departmentNode", department));
        assertNotNull(events);
    }
}
