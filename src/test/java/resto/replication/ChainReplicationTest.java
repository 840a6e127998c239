/*
 * Replication between a chain server and a department server, each started from the fixture in a JVM of its own
 * on a database of its own. The department server (replication on) registers on the chain (chain edition,
 * departments 71 and 72) as department 71 through its replicationSlaveServerService: the chain's department and
 * corporation become its own. Its scheduled replication job stops at the chain's licence check (a chain connector
 * licence connection for the node), which the chain's replication log of the node shows. Behind that check the test
 * runs what the chain's export and import ops do after it, carrying the packets in the protocol's XML form: a
 * product made on the chain reaches the department, a discount card type bound to department 72 does not (the
 * department filter of multi-department entities), an invoice made on the department reaches the chain. On the
 * test's own server, an imported attendance entry that is no longer confirmed has its payment undone.
 */
package resto.replication;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.google.common.reflect.TypeToken;

import org.junit.jupiter.api.Test;

import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.DocumentService;
import resto.back.documents.DocumentServiceTest;
import resto.back.documents.DocumentStatus;
import resto.back.employees.EmployeeAttendanceEntry;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.PaymentStrategy;
import resto.back.employees.payroll.RoleScheduleType;
import resto.back.reports.ServerCalls;
import resto.back.documents.DocumentType;
import resto.back.store.IncomingInvoice;
import resto.back.store.Product;
import resto.back.store.Store;
import resto.back.store.StoreRpc;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.Department;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.config.ConfigRpc;
import resto.core.EntityUtil;
import resto.core.RestoServiceLocator;
import resto.db.ByValue;
import resto.db.EntitiesExport;
import resto.db.EntitiesCutoffStrategies;
import resto.db.EntitiesCutoffStrategy;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.InternalEntitiesCache;
import resto.db.SeparateServer;
import resto.db.UpdatableConversionContext;
import resto.db.XMLConverter;
import resto.db.hibernate.HibernateSession;
import resto.front.Role;
import resto.front.User;
import resto.front.card.DiscountCardType;
import resto.replication.backoffice.BackRegistrationResult;
import resto.replication.backoffice.ReplicationMasterServerService;
import resto.replication.backoffice.ReplicationSlaveServerService;
import resto.replication.backoffice.SlaveReplicationHolder;
import resto.replication.dao.ReplicationDao;
import resto.db.revisions.RevisionDao;
import resto.utils.DateUtils;
import resto.xml.XmlInputStreamFactory;
import resto.xml.XmlOutputStreamFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static resto.config.ConfigRpc.arg;
import static resto.config.ConfigRpc.op;

class ChainReplicationTest {

    private static final String POOL = "resto.test.context.hikari-postgres-maximumPoolSize";

    @Test
    void departmentServerRegistersOnChainAndReplicatesBehindTheLicenceCheck() throws Exception {
        final long millis = System.currentTimeMillis();
        try (SeparateServer.Running chain = new SeparateServer.Running("resto_test_chain_" + millis,
                Map.of("resto.test.context.edition", "chain", POOL, "4"));
             SeparateServer.Running restaurant = new SeparateServer.Running("resto_test_dep_" + millis,
                     Map.of("resto.test.context.enable-replication", "true", POOL, "4"))) {
            final String[] chainData = chain.call(Chain.class.getName() + "#departments", "71 72").split(" ");
            final String storeId = chainData[0];

            // registration: the department and the corporation of the department server are the chain's
            final String[] registered = restaurant.call(Restaurant.class.getName() + "#register", chain.getUrl()).split(" ");
            assertEquals(List.of("SUCCESS", "71", chainData[1]), List.of(registered).subList(0, 3), String.join(" ", registered));
            final String nodeId = registered[3];
            assertEquals(nodeId, chain.call(Chain.class.getName() + "#node", "71"));

            // the job asks the chain for its export, refused at the licence check; the chain logs the node's run
            final String job = restaurant.call(Restaurant.class.getName() + "#job", "");
            assertTrue(job.contains("Module not licensed") && job.contains("executeExportEntitiesUpdate"), job);
            final String log = chain.call(Chain.class.getName() + "#lastReplication", "71");
            assertTrue(log.startsWith("false " + chainData[2] + " " + nodeId) && log.contains("Module not licensed"), log);

            // behind the check: a product made on the chain reaches the department, and of two discount card types
            // bound to departments 71 and 72 only the one of 71 does
            final String[] product = chain.call(Chain.class.getName() + "#product", "p21-goods").split(" ");
            final String cardTypes = chain.call(Chain.class.getName() + "#cardTypes", "71 72");
            assertEquals(product[1], restaurant.call(Restaurant.class.getName() + "#importPacket",
                    chain.call(Chain.class.getName() + "#exportPacket", nodeId) + " " + product[0]));
            assertEquals("71 -", restaurant.call(Restaurant.class.getName() + "#cardTypes", cardTypes));

            // an invoice made on the department reaches the chain
            final String[] invoice = restaurant.call(Restaurant.class.getName() + "#invoice", product[0] + " " + storeId).split(" ");
            assertEquals(invoice[1] + " " + storeId + " 71 " + product[0] + " 5",
                    chain.call(Chain.class.getName() + "#importPacket", invoice[2] + " " + invoice[0]));
        }
    }

    /** On the test's own server: an imported shift whose confirmation was taken back loses its payment. */
    @Test
    void importedAttendanceNoLongerConfirmedLosesItsPayment() {
        final Role role = ServerCalls.newRole(RoleScheduleType.BYTIME);
        final User employee = ServerCalls.newEmployee(role);
        final DepartmentEntity department = ServerCalls.first(DepartmentEntity.class, d -> !d.isDeleted());
        final Date today = DateUtils.toStartOfTheDay(new Date());
        final Date start = new Date(today.getTime() - 15 * DateUtils.MILLIS_PER_HOUR);
        final Date end = new Date(today.getTime() - 6 * DateUtils.MILLIS_PER_HOUR);
        ServerCalls.call("employees", "setPaymentStrategies", ServerCalls.arg("strategies", new TypeToken<List<PaymentStrategy>>() {}.getType(),
                List.of(new PaymentStrategy(employee, new Date(today.getTime() - 7 * DateUtils.MILLIS_PER_DAY), DateUtils.MAX_DATE,
                        new BigDecimal("100"), RoleScheduleType.BYTIME))));
        final EntityManager em = ConfigRpc.em();
        final TransactionsDao transactions = RestoServiceLocator.get(TransactionsDao.class);
        // a confirmed shift, closed by its personal session too, is paid
        final Guid id = ConfigRpc.write(() -> {
            final EmployeeAttendanceEntry entry = new EmployeeAttendanceEntry(start, end, em.getStrict(User.class, employee.getId()),
                    em.getStrict(Role.class, role.getId()), em.getStrict(DepartmentEntity.class, department.getId()));
            EmployeeHelper.addAttendanceEntry(entry, false);
            entry.setPersonalSessionStart(start);
            entry.setPersonalSessionEnd(end);
            return entry.getId();
        });
        final EmployeeAttendanceEntry stored = ConfigRpc.read(() -> em.getStrict(EmployeeAttendanceEntry.class, id));
        final Supplier<Integer> payments = () -> HibernateSession.execReadonly(() -> transactions.getByAttendanceEntry(stored).size());
        assertEquals(1, ServerCalls.eventually(payments, n -> n == 1));

        // the same shift comes back from another node without its end date: no longer confirmed
        final SourceTargetPair pair = ConfigRpc.read(() -> new SourceTargetPair(ServerNode.getPushReplicationBrokerNode(),
                RestoServiceLocator.get(ReplicationDao.class).getServerInstance().getCurrentNode()));
        final ReplicationConfig config = new ReplicationConfig(Guid.next(), "p51", ReplicationMode.INCOMING);
        config.setClasses(List.of(new ClassDescription(EmployeeAttendanceEntry.class)));
        final ReplicationResult packet = HibernateSession.execReadonly(() -> {
            final ReplicationResult result = ReplicationResult.createReplicationResultForCurrentModel(new RevisionConfig(0, null),
                    RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision(), config, pair);
            result.setEntitiesExport(new EntitiesExport<>(List.of(stored), null, null));
            return result;
        });
        packet.getUpdateItems().get(0).setXml(packet.getUpdateItems().get(0).getXml().replaceFirst("<dateTo>[^<]*</dateTo>", "<dateTo null=\"1\"/>"));
        importHere(packet);
        assertNull(ConfigRpc.read(() -> em.getStrict(EmployeeAttendanceEntry.class, id).getDateTo()));
        assertEquals(0, ServerCalls.eventually(payments, n -> n == 0));
    }

    /** Runs in the department server's JVM. */
    public static final class Restaurant {
        /** Registers as department 71 of the chain: "status departmentCode corporationId nodeId". */
        public static String register(String chainUrl) {
            final Method register = op(ReplicationSlaveServerService.class, "registerOnMasterServer");
            final BackRegistrationResult result = ConfigRpc.call(register,
                    arg(register, "serverSettings", new RemoteServerSettings(chainUrl, "admin", "resto#test")),
                    arg(register, "departmentCode", "71"));
            return result + " " + ConfigRpc.read(() -> {
                final ServerNode node = RestoServiceLocator.get(ReplicationDao.class).getServerInstance().getCurrentNode();
                return node.getRmsDepartment().getDepartmentId() + " " + CorporationService.getCorporation().getId()
                        + " " + node.getId();
            });
        }

        /** The scheduled replication job's run: its error. */
        public static String job(String unused) {
            return String.valueOf(SlaveReplicationHolder.doReplicationAsPredefined(
                    RestoServiceLocator.get(DataReplicator.class), EnumSet.allOf(ReplicationMode.class)).getErrorMsg());
        }

        /** Imports the chain's export packet as the incoming run does; the name of the given product here. */
        public static String importPacket(String packetAndProductId) throws Exception {
            final String[] args = packetAndProductId.split(" ");
            importHere(read(args[0], EntitiesCutoffStrategies.getByValuePersistentEntityPrettyPrint3()));
            return ConfigRpc.read(() -> ConfigRpc.em().getStrict(Product.class, Guid.fromString(args[1])).getName());
        }

        /** For each given discount card type: the codes of its departments here, or "-" where it is not here. */
        public static String cardTypes(String ids) {
            return ConfigRpc.read(() -> Arrays.stream(ids.split(" ")).map(id -> {
                final DiscountCardType type = ConfigRpc.em().get(DiscountCardType.class, Guid.fromString(id));
                return type == null ? "-" : type.getDepartments().stream().map(DepartmentEntity::getDepartmentId)
                        .sorted().collect(Collectors.joining(","));
            }).collect(Collectors.joining(" ")));
        }

        /**
         * A new invoice of 5 kg of the product on the store, saved through the documents service, and the outgoing
         * packet built as the outgoing run builds it: "invoiceId documentNumber packet".
         */
        public static String invoice(String productAndStore) throws Exception {
            final String[] ids = productAndStore.split(" ");
            final EntityManager em = ConfigRpc.em();
            final IncomingInvoice invoice = DocumentServiceTest.newInvoice(
                    ConfigRpc.read(() -> em.getStrict(Product.class, Guid.fromString(ids[0]))),
                    ConfigRpc.read(() -> em.getStrict(Store.class, Guid.fromString(ids[1]))), "5", "10");
            assertTrue(DocumentServiceTest.save(invoice, DocumentStatus.NEW).isValid());
            final ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
            final RemoteServiceCaller caller = RemoteServiceCaller.newInstance(
                    ConfigRpc.read(() -> dao.getChainConnectionSettings().getRemoteServerSettings()));
            final SourceTargetPair pair = ConfigRpc.read(() -> new SourceTargetPair(
                    EntityUtil.deepEnsureInitialized(dao.getServerInstance().getCurrentNode()),
                    EntityUtil.deepEnsureInitialized(dao.getServerInstance().getChainNode())));
            final ByValue<ReplicationConfig> config = caller.call(ReplicationService.class,
                    "getExportConfigForServerNode", pair.getSource());
            final RevisionConfig revisionFrom = caller.call(ReplicationService.class, "getLastRevisions",
                    pair.getSource(), pair.getTarget());
            final ReplicationResult packet = HibernateSession.execReadonly(() -> {
                final ReplicationResult result = ReplicationResult.createReplicationResultForCurrentModel(revisionFrom,
                        RestoServiceLocator.get(RevisionDao.class).getMaxExportableRevision(), config.value(), pair);
                result.setEntitiesExport(RestoServiceLocator.get(DataReplicator.class).getExporter().getEntitiesExport(result));
                return result;
            });
            return invoice.getId() + " " + invoice.getDocumentNumber() + " "
                    + write(packet, EntitiesCutoffStrategies.getPersistedEntityStrategy());
        }
    }

    /** Runs in the chain server's JVM. */
    public static final class Chain {
        /**
         * Departments with the given codes, listed by every replication config, and a store of the first:
         * "storeId corporationId chainNodeId".
         */
        public static String departments(String codes) {
            return ConfigRpc.write(() -> {
                final JurPerson jurPerson = new JurPerson(Guid.next(), "p21 legal person", CorporationService.getCorporation());
                final Set<DepartmentEntity> departments = new HashSet<>();
                Store store = null;
                for (String code : codes.split(" ")) {
                    final Department department = new Department(Guid.next(), "p21 department " + code, jurPerson);
                    department.setDepartmentId(code);
                    department.save();
                    departments.add(department);
                    store = store != null ? store : new Store(Guid.next(), "1", "p21-store", "", department);
                }
                for (ReplicationConfig config : ConfigRpc.em().getAllNotDeletedCopy(ReplicationConfig.class)) {
                    config.updating();
                    config.setDepartments(departments);
                    config.update();
                }
                return store.getId() + " " + CorporationService.getCorporation().getId() + " "
                        + RestoServiceLocator.get(ReplicationDao.class).getServerInstance().getCurrentNode().getId();
            });
        }

        /** The id of the node registered for the department. */
        public static String node(String code) {
            return ConfigRpc.read(() -> String.valueOf(RestoServiceLocator.get(ReplicationDao.class).getServerInstance()
                    .getDepartmentNode(CorporationService.getDepartmentById(code)).getId()));
        }

        /** The department node's last replication in replicationMasterServerService's log: "success source target error". */
        public static String lastReplication(String code) {
            final Method log = op(ReplicationMasterServerService.class, "getReplicationLog");
            final List<ReplicationEvent> events = ConfigRpc.awaitCall(found -> !found.isEmpty(), log,
                    arg(log, "departmentNode", ConfigRpc.read(() -> CorporationService.getDepartmentById(code))));
            final ReplicationEvent last = events.get(events.size() - 1);
            return last.isSuccess() + " " + last.getSource().getId() + " " + last.getTarget().getId() + " " + last.getError();
        }

        /** A new goods product made through products.createProduct: "id name". */
        public static String product(String prefix) {
            final Product product = StoreRpc.newGoods(prefix);
            return product.getId() + " " + product.getName();
        }

        /** A new discount card type for each department of the given codes, bound to it alone: their ids. */
        public static String cardTypes(String codes) {
            return ConfigRpc.write(() -> Arrays.stream(codes.split(" ")).map(code -> {
                final DiscountCardType type = new DiscountCardType(Guid.next(), "p21 card type " + code, BigDecimal.TEN);
                type.setDepartments(new HashSet<>(Set.of(CorporationService.getDepartmentById(code))));
                return type.getId().toString();
            }).collect(Collectors.joining(" ")));
        }

        /**
         * The export to the node that exportEntitiesUpdate collects after its licence check, from the revisions the
         * chain holds for the node, in the form of an answer.
         */
        public static String exportPacket(String nodeId) throws Exception {
            final Method collect = ReplicationService.class.getDeclaredMethod("collectDataByRequest", ReplicationRequest.class,
                    ReplicationDao.class, ServerNode.class, ReplicationConfig.class, boolean.class, boolean.class,
                    boolean.class, boolean.class);
            collect.setAccessible(true);
            final ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
            final ServerNode node = ConfigRpc.read(() -> ConfigRpc.em().getStrict(ServerNode.class, Guid.fromString(nodeId)));
            final ReplicationRequest request = ConfigRpc.read(() -> ReplicationRequest.createExportRequest(node,
                    ReplicationService.getLastRevisions(dao.getServerInstance().getChainNode(), node),
                    Collections.emptySet(), node.getInstallationId()));
            final ReplicationConfig config = ConfigRpc.write(request::getOrRefreshReplicationConfig);
            final ReplicationResult packet = (ReplicationResult) collect.invoke(null, request, dao, node, config, false, true, false, true);
            return write(packet, EntitiesCutoffStrategies.getByValuePersistentEntityPrettyPrint3());
        }

        /**
         * Imports the department's packet as importEntitiesUpdate does after its licence check; the invoice read back
         * through the documents service: "number storeId storeDepartmentCode productId amount".
         */
        public static String importPacket(String packetAndInvoiceId) throws Exception {
            final String[] args = packetAndInvoiceId.split(" ");
            importHere(read(args[0], EntitiesCutoffStrategies.getPersistedEntityStrategy()));
            final IncomingInvoice invoice = StoreRpc.op(DocumentService.class, "getDocument",
                    "docType", DocumentType.INCOMING_INVOICE, "id", Guid.fromString(args[1]));
            final Guid storeId = invoice.getItems().get(0).getStore().getId();
            return invoice.getDocumentNumber() + " " + storeId + " "
                    + ConfigRpc.read(() -> ConfigRpc.em().getStrict(Store.class, storeId).getDepartment().getDepartmentId())
                    + " " + invoice.getItems().get(0).getProduct().getId() + " " + invoice.getItems().get(0).getAmount().stripTrailingZeros();
        }
    }

    /** Imports the packet as both sides do after receiving it: preloading what it needs, in one transaction. */
    private static void importHere(ReplicationResult packet) {
        final EntityManager em = RestoServiceLocator.get(EntityManager.class);
        ReplicationHelper.runAndTryPreloadIfNeeded(packet, () -> em.runTransacted(() -> {
            EntityUtil.resolveReferences(packet);
            RestoServiceLocator.get(DataReplicator.class).getImporter().importEntities(packet);
        }));
    }

    /** A packet in the XML form the protocol carries (an answer's value or a call's argument), in one line. */
    private static String write(ReplicationResult packet, EntitiesCutoffStrategy strategy) throws Exception {
        final StringWriter out = new StringWriter();
        final XMLStreamWriter writer = XmlOutputStreamFactory.createWriter(out);
        writer.writeStartElement("packet");
        XMLConverter.INSTANCE.writeInternalXml(ReplicationResult.class, writer, packet, new InternalEntitiesCache<>(), strategy);
        writer.writeEndElement();
        writer.close();
        return Base64.getEncoder().encodeToString(out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static ReplicationResult read(String packet, EntitiesCutoffStrategy strategy) throws Exception {
        final XMLStreamReader reader = XmlInputStreamFactory.createReader(new StringReader(
                new String(Base64.getDecoder().decode(packet), StandardCharsets.UTF_8)));
        reader.nextTag();
        return (ReplicationResult) XMLConverter.INSTANCE.deserialize((Type) ReplicationResult.class, reader, new HashMap<>(),
                UpdatableConversionContext.newInstance(RestoServiceLocator.get(EntityManager.class)), strategy);
    }
}
