/*
 * Replication between a chain server and a department server, each started from the fixture in a JVM of its own
 * on a database of its own: the department server registers on the chain (started in the chain edition, with
 * departments 71 and 72) as department 71 through its replicationSlaveServerService, which calls the chain's
 * registerSlaveServerNode (the department's configs are rebuilt from replication.xml) and saves the chain node,
 * the department and the configs; the chain then holds the department server's node for department 71. The
 * department server's scheduled replication job reaches the chain, whose replication service stops at its licence
 * check (a chain connector licence connection for the node).
 */
package resto.replication;

import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import resto.chain.corporation.CorporationService;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.config.P10Rpc;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.SeparateServer;
import resto.replication.backoffice.BackRegistrationResult;
import resto.replication.backoffice.ReplicationSlaveServerService;
import resto.replication.backoffice.SlaveReplicationHolder;
import resto.replication.dao.ReplicationDao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.P10Rpc.arg;
import static resto.config.P10Rpc.op;

class ChainReplicationTest {

    private static final String POOL = "resto.test.context.hikari-postgres-maximumPoolSize";

    @Test
    void departmentServerRegistersOnChainAndReplicates() throws Exception {
        final long millis = System.currentTimeMillis();
        try (SeparateServer.Running chain = new SeparateServer.Running("resto_test_chain_" + millis,
                Map.of("resto.test.context.edition", "chain", POOL, "4"));
             SeparateServer.Running restaurant = new SeparateServer.Running("resto_test_dep_" + millis,
                     Map.of("resto.test.context.enable-replication", "true", POOL, "4"))) {
            assertEquals("2", chain.call(Chain.class.getName() + "#departments", "71 72"));

            final String[] registered = restaurant.call(Restaurant.class.getName() + "#register", chain.getUrl()).split(" ");
            assertEquals("SUCCESS", registered[0], String.join(" ", registered));
            assertEquals("71", registered[1]);
            assertEquals(registered[2], chain.call(Chain.class.getName() + "#node", "71"));

            // the incoming run asks the chain for its last revisions, then for its export, refused for want of a licence
            final String job = restaurant.call(Restaurant.class.getName() + "#job", "");
            assertTrue(job.contains("Module not licensed") && job.contains("executeExportEntitiesUpdate"), job);
        }
    }

    /** Runs in the department server's JVM. */
    public static final class Restaurant {
        /** Registers as department 71 of the chain: "status departmentCode nodeId". */
        public static String register(String chainUrl) {
            final Method register = op(ReplicationSlaveServerService.class, "registerOnMasterServer");
            final BackRegistrationResult result = P10Rpc.call(register,
                    arg(register, "serverSettings", new RemoteServerSettings(chainUrl, "admin", "resto#test")),
                    arg(register, "departmentCode", "71"));
            return result + " " + P10Rpc.read(() -> {
                final ServerNode node = RestoServiceLocator.get(ReplicationDao.class).getServerInstance().getCurrentNode();
                return node.getRmsDepartment().getDepartmentId() + " " + node.getId();
            });
        }

        /** The scheduled replication job's run: its error. */
        public static String job(String unused) {
            return String.valueOf(SlaveReplicationHolder.doReplicationAsPredefined(
                    RestoServiceLocator.get(DataReplicator.class), EnumSet.allOf(ReplicationMode.class)).getErrorMsg());
        }
    }

    /** Runs in the chain server's JVM. */
    public static final class Chain {
        /** Departments with the given codes, listed by every replication config. */
        public static String departments(String codes) {
            return P10Rpc.write(() -> {
                final JurPerson jurPerson = new JurPerson(Guid.next(), "p21 legal person", CorporationService.getCorporation());
                final Set<DepartmentEntity> departments = new HashSet<>();
                for (String code : codes.split(" ")) {
                    final Department department = new Department(Guid.next(), "p21 department " + code, jurPerson);
                    department.setDepartmentId(code);
                    department.save();
                    departments.add(department);
                }
                for (ReplicationConfig config : P10Rpc.em().getAllNotDeletedCopy(ReplicationConfig.class)) {
                    config.updating();
                    config.setDepartments(departments);
                    config.update();
                }
                return departments.size();
            }).toString();
        }

        /** The id of the node registered for the department. */
        public static String node(String code) {
            return P10Rpc.read(() -> String.valueOf(RestoServiceLocator.get(ReplicationDao.class).getServerInstance()
                    .getDepartmentNode(CorporationService.getDepartmentById(code)).getId()));
        }
    }
}
